// Stand-in for Realm Java's RealmMigrationNeededException. The in-memory store has no schema to migrate, so it is never thrown.
package io.realm.exceptions

class RealmMigrationNeededException(message: String) : RuntimeException(message)
