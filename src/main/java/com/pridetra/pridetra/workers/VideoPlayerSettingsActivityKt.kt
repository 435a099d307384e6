package com.pridetra.pridetra.workers
