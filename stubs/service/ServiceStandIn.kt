// Stand-in for the app's web service: answers the ios_service.php actions, the video files and the
// images on 127.0.0.1, computed from data.json and from what the app sends.
package com.pridetra.pridetra.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import javax.imageio.ImageIO
import kotlin.math.abs

class ServiceStandIn(dataFile: File = File("stubs/service/data.json")) {

    private class Data(
        val difficulty_labels: List<String> = listOf(),
        val game_types: Map<String, List<String>> = mapOf(),
        val listings: List<Listing> = listOf(),
        val products: List<Product> = listOf(),
        val videos: List<Video> = listOf(),
        val users: MutableList<User> = mutableListOf()
    )
    private class Listing(val header: String = "", val series: Boolean = false, val list: List<Entry> = listOf())
    private class Entry(val label: String = "", val action: String = "", val category_id: Int = 0)
    private class Product(
        val product_id: Int = 0, val product_lang_id: String = "", val product_lang_name: String = "",
        val product_lang_name_localized: String = "", val color: String = "",
        val translation_lang_id: String = "", val translation_lang: String = "",
        val romanization_lang_id: String = "", val romanization_lang: String = "",
        val lines: List<List<String>> = listOf(), val dictionary: Map<String, List<String>> = mapOf()
    )
    private class Video(
        val media_id: Int = 0, val product_id: Int = 0, val program: String = "", val episode: String = "",
        val segment: Int = 1, val category_id: Int = 0, val source: String = "", val source_id: String = "",
        val difficulty: Int = 1, val country: String = "", val color: String = "", val demo: Boolean = false,
        val tutorial: Boolean = false, val featured: Boolean = false, val created: Int = 0,
        val line_range: List<Int> = listOf(0, -1), val description: String = "",
        val cards: List<String> = listOf(), val comments: List<Remark> = listOf()
    )
    private class Remark(val user: String = "", val date: String = "", val line: Int = 0, val text: String = "")
    private class Sub(
        val end_date: Int = 0, val product_id: Int = 0, val is_group: Boolean = false, val is_recurring: Boolean = false,
        val purchase_id: Int = 0, val payment_provider: String = "", val plan_type: String = ""
    )
    private class Score(val media_id: Int = 0, val game_type: String = "", val points: Int = 0, val created: Long = 0)
    private class Assignment(val media_id: Int = 0, val due: String = "")
    private class User(
        val user_id: Int = 0, val username: String = "", val password: String = "", val email: String = "",
        val first_name: String = "", val last_name: String = "", val subscriptions: List<Sub> = listOf(),
        val bookmarks: MutableSet<Int> = mutableSetOf(), val scores: MutableList<Score> = mutableListOf(),
        val assignments: List<Assignment> = listOf()
    )
    private class Line(val id: String, val tin: Double, val tout: Double, val t: String, val tr: String, val ro: String)
    private class Log(val user: Int?, val media_id: Int, val start: Long, var pct: Long = 0, var time: Long = 0)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val videoFile = File(dataFile.parentFile, "video.mp4").readBytes()
    private val sessions = mutableMapOf<String, Int>()
    private val logs = mutableMapOf<Int, Log>()
    private var server: HttpServer? = null
    private var base = ""

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // Each exchange on its own thread, so a connection that never finishes its request (a TLS
        // hello from an https: image URL) does not hold up the others.
        s.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.createContext("/ios_service.php") { service(it) }
        s.createContext("/media/") { media(it) }
        s.createContext("/img/") { image(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun form(s: String?) = s.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun product(id: Int) = data.products.find { it.product_id == id }
    private fun video(id: Int) = data.videos.find { it.media_id == id }
    private fun videos(productId: Int) = data.videos.filter { it.product_id == productId }

    private fun lines(v: Video): List<Line> {
        val p = product(v.product_id)!!
        return (v.line_range[0]..v.line_range[1]).mapIndexed { i, n ->
            val l = p.lines[n]
            Line("${v.media_id}-$i", 4.0 * i + 0.5, 4.0 * i + 4.0, l[0], l[1], l.getOrElse(2) { "" })
        }
    }

    // "¿Cuánto" gives pre "¿", word "Cuánto"; "kilo," gives word "kilo", post ","
    private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.map {
        val m = Regex("^(\\p{P}*)(.*?)(\\p{P}*)$").find(it)!!.groupValues
        mapOf("pre" to m[1], "word" to m[2], "post" to m[3])
    }

    private fun searchText(v: Video) =
        (listOf(v.program, v.episode, v.description) + lines(v).flatMap { listOf(it.t, it.tr, it.ro) }).joinToString(" ").lowercase()

    private fun subscriptionJson(s: Sub) = mapOf(
        "end_date" to s.end_date, "product_id" to s.product_id, "is_group" to s.is_group, "is_recurring" to s.is_recurring,
        "purchase_id" to s.purchase_id, "payment_provider" to s.payment_provider, "plan_type" to s.plan_type,
        "current" to (s.end_date > now())
    )

    private fun userJson(u: User, sid: String, productId: Int) = mapOf(
        "user_id" to u.user_id, "username" to u.username, "email" to u.email, "first_name" to u.first_name,
        "last_name" to u.last_name, "cookie_token" to sid,
        "needs_registration" to u.subscriptions.none { it.product_id == productId && it.end_date > now() },
        "no_access_reason" to if (u.subscriptions.any { it.product_id == productId && it.end_date > now() }) "" else "no_subscription",
        "subscriptions" to u.subscriptions.map { subscriptionJson(it) }
    )

    private fun item(v: Video, u: User?): Map<String, Any> {
        val p = product(v.product_id)!!
        val series = videos(v.product_id).filter { it.program == v.program }
        val duration = lines(v).size * 4 + 2
        val seen = logs.values.filter { u != null && it.user == u.user_id && it.media_id == v.media_id }
        val scores = data.users.flatMap { it.scores }.filter { it.media_id == v.media_id }
        val file = v.source != "youtube"
        val img = "$base/img/${v.media_id}.png"
        return mapOf(
            "media_id" to v.media_id, "segment" to v.segment, "episode_name" to v.episode, "program_name" to v.program,
            "difficulty" to v.difficulty, "rating" to (if (scores.isEmpty()) 0 else scores.sumOf { it.points } / scores.size / 20),
            "episode_id" to v.media_id, "duration" to duration, "lang_id" to p.product_lang_id, "created_at" to v.created,
            "primary_color" to v.color.removePrefix("#"), "is_demo" to v.demo, "is_tutorial" to v.tutorial,
            "is_bookmarked" to (u != null && v.media_id in u.bookmarks), "vocabulary_available" to (v.cards.size >= 5),
            "time_in" to 0.0, "time_out" to duration.toDouble(), "source" to v.source, "source_id" to v.source_id,
            "country" to v.country, "max_segment" to series.size,
            "primary_category" to (data.listings.flatMap { it.list }.find { it.category_id == v.category_id }?.label ?: ""),
            "last_watched" to (seen.maxOfOrNull { it.start } ?: 0L),
            "previous_media_id" to (series.find { it.segment == v.segment - 1 }?.media_id ?: 0),
            "next_media_id" to (series.find { it.segment == v.segment + 1 }?.media_id ?: 0),
            "is_watched" to seen.any { it.pct >= 90 }, "download_allowed" to file, "is_music" to false,
            "img_thumb_url" to img, "img_cover_url" to img, "img_medium_url" to img, "img_720p_url" to img,
            "video_url" to if (file) "$base/media/${v.media_id}/video.mp4" else "",
            "difficulty_label" to data.difficulty_labels.getOrElse(v.difficulty - 1) { "" }
        )
    }

    private fun details(v: Video, u: User?): Map<String, Any> {
        val p = product(v.product_id)!!
        val lines = lines(v)
        return mapOf(
            "description_html" to "<p>${esc(v.description)}</p>", "description_text" to v.description,
            "scores" to u?.scores.orEmpty().filter { it.media_id == v.media_id }.map { s ->
                val type = data.game_types[s.game_type].orEmpty()
                mapOf(
                    "score" to "${s.points}", "created_at" to "${s.created}", "game_type" to s.game_type,
                    "score_text" to "${type.getOrElse(1) { s.game_type }} ${s.points}", "game_type_name" to type.getOrElse(0) { "" },
                    "game_type_name_short" to type.getOrElse(1) { "" }, "game_type_color" to type.getOrElse(2) { "" }
                )
            },
            "captions" to lines.mapIndexed { i, l ->
                mapOf(
                    "frame_in" to l.tin.toString(), "ntext" to l.t, "nlang_id" to p.product_lang_id, "nlang_name" to p.product_lang_name,
                    "ttext" to l.tr, "tlang_id" to p.translation_lang_id, "tlang_name" to p.translation_lang,
                    "rtext" to l.ro.ifEmpty { null }, "rlang_id" to p.romanization_lang_id.ifEmpty { null },
                    "rlang_name" to p.romanization_lang.ifEmpty { null }, "index" to i
                )
            },
            "is_student" to (u?.subscriptions.orEmpty().any { it.product_id == v.product_id && it.is_group }),
            "show_captions" to lines.isNotEmpty(), "is_logged_in" to (u != null),
            "comments" to v.comments.mapIndexed { i, c ->
                val l = lines[c.line]
                val author = data.users.find { it.username == c.user }
                mapOf(
                    "comment" to c.text, "level" to "0", "comment_id" to "${v.media_id}-c$i", "caption_id" to l.id,
                    "cap_text" to l.t, "caption_number" to c.line + 1, "cap_time_in" to l.tin, "cap_time_out" to l.tout,
                    "trans_text" to l.tr, "trans_text_lang_id" to p.translation_lang_id, "media_lang_id" to p.product_lang_id,
                    "allow_edit" to (u != null && author == u), "display_name" to (author?.first_name ?: c.user),
                    "display_date" to c.date, "created_at" to c.date,
                    "gravatar_url" to "${base.removePrefix("http:")}/img/user_${author?.user_id ?: 0}.png"
                )
            }
        )
    }

    private fun captions(v: Video?, p: Product?): Map<String, Any?> {
        val rare = p?.lines.orEmpty().flatMap { words(it[1]) }.groupingBy { it["word"]!!.lowercase() }.eachCount()
        return mapOf(
            "transcript_lang_id" to p?.product_lang_id, "transcript_lang" to p?.product_lang_name_localized,
            "romanization_lang_id" to p?.romanization_lang_id, "romanization_lang" to p?.romanization_lang,
            "translation_lang_id" to p?.translation_lang_id, "translation_lang" to p?.translation_lang,
            "captions" to (v?.let { lines(it) } ?: listOf()).map { l ->
                mapOf(
                    "caption_id" to l.id, "time_in" to l.tin, "time_out" to l.tout,
                    "transcript" to l.t, "translation" to l.tr, "romanization" to l.ro,
                    "transcript_words" to words(l.t), "romanization_words" to words(l.ro),
                    "translation_words" to words(l.tr).map { it + ("is_rare" to (rare[it["word"]!!.lowercase()] == 1)) }
                )
            }
        )
    }

    private fun listings(p: Product) = data.listings.map { l ->
        val list = if (l.series) {
            videos(p.product_id).groupBy { it.program }.filter { it.value.size > 1 }.map { (program, vs) ->
                mapOf("label" to program, "sub_label" to "${vs.size}", "action" to "video_list",
                    "action_url" to "$base/ios_service.php?action=category_video_list&program=${URLEncoder.encode(program, "UTF-8")}")
            }
        } else l.list.map { e ->
            if (e.action == "search") mapOf("label" to e.label, "sub_label" to "", "action" to "search", "action_url" to "")
            else mapOf("label" to e.label, "sub_label" to "${videos(p.product_id).count { it.category_id == e.category_id }}",
                "action" to "video_list", "action_url" to "$base/ios_service.php?action=category_video_list&category_id=${e.category_id}")
        }
        mapOf("header" to l.header, "list" to list)
    }

    private fun lookup(q: Map<String, String>, p: Product?): Map<String, Any> {
        val word = q["word"].orEmpty().trim().lowercase().trim { !it.isLetterOrDigit() }
        val hits = p?.dictionary.orEmpty().filter { (k, e) ->
            k == word || e.getOrNull(2) == word || word in e[1].lowercase().split(Regex("\\W+"))
        }
        val id = q["caption_id"].orEmpty().split("-")
        val caption = video(id[0].toIntOrNull() ?: 0)?.let { lines(it).getOrNull(id.getOrNull(1)?.toIntOrNull() ?: -1) }
        val html = StringBuilder("<html><body>")
        hits.forEach { (k, e) ->
            html.append("<h2>${esc(k)}</h2>${e.getOrNull(2)?.let { "<p>${esc(it)}</p>" } ?: ""}<p><i>${esc(e[0])}</i> ${esc(e[1])}</p>")
        }
        if (hits.isEmpty()) html.append("<h2>${esc(word)}</h2><p>No entry found.</p>")
        caption?.let { html.append("<hr><p>${esc(it.t)}<br><i>${esc(it.tr)}</i></p>") }
        return mapOf("word" to word, "success" to hits.isNotEmpty(), "full_html" to html.append("</body></html>").toString())
    }

    private fun pick(v: Video) = "<li onclick='Android.transportMessage(" +
        gson.toJson(gson.toJson(mapOf("action" to "media_item", "media_id" to "${v.media_id}"))) + ")'>" +
        "<img src=\"$base/img/${v.media_id}.png\" width=\"32\"> <b>${esc(v.program)}</b> ${esc(v.episode)}"

    @Synchronized
    private fun service(ex: HttpExchange) {
        val q = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .find { it.startsWith("PHPSESSID=") }?.substringAfter("=").orEmpty()
        val user = sessions[sid]?.let { id -> data.users.find { it.user_id == id } }
        val pid = q["product_id"]?.toIntOrNull() ?: 0
        val v = video(q["media_id"]?.toIntOrNull() ?: 0)
        fun login(u: User): String {
            val id = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            sessions[id] = u.user_id
            ex.responseHeaders.add("Set-Cookie", "PHPSESSID=$id; path=/")
            return id
        }
        val reply: Any? = when (q["action"]) {
            "product_list" -> data.products.map {
                mapOf("product_id" to it.product_id, "product_lang_id" to it.product_lang_id, "product_lang_name" to it.product_lang_name,
                    "product_lang_name_localized" to it.product_lang_name_localized, "product_logo" to "$base/img/logo_${it.product_id}.png")
            }
            "free_video_list" -> videos(pid).filter { it.demo || it.tutorial }.map { item(it, user) }
            "featured_video_list" -> videos(pid).filter { it.featured }.sortedByDescending { it.created }.map { item(it, user) }
            "category_video_list" -> videos(pid).filter { q["category_id"]?.toIntOrNull()?.equals(it.category_id) ?: (it.program == q["program"]) }
                .sortedBy { it.segment }.map { item(it, user) }
            "iphone_category_listing", "ipad_category_listing" -> product(pid)?.let { listings(it) } ?: listOf<Any>()
            "media_item" -> v?.let { item(it, user) }
            "media_details" -> v?.let { details(it, user) }
            "captions" -> captions(v, v?.let { product(it.product_id) })
            "vocabulary_cards_for_media_id" -> v?.cards.orEmpty().mapIndexed { i, w ->
                val inCaptions = lines(v!!).any { l -> words(l.t).any { it["word"].equals(w, true) } }
                mapOf("front" to w, "back" to product(v.product_id)!!.dictionary[w]?.getOrNull(1).orEmpty(), "card_id" to "${v.media_id}-$i",
                    "card_source" to if (inCaptions) "caption" else "dictionary", "front_audio_file" to "$base/media/${v.media_id}/card$i.mp3")
            }
            "search_suggest" -> {
                val term = q["term"].orEmpty().trim().lowercase()
                val all = videos(pid).flatMap { listOf(it.program to 2, it.episode to 2) } + videos(pid).flatMap { lines(it) }
                    .flatMap { l -> listOf(l.t, l.tr, l.ro).flatMap { words(it) }.map { it["word"]!! to 1 } }
                all.filter { term.isNotEmpty() && term in it.first.lowercase() }.distinctBy { it.first.lowercase() }
                    .sortedWith(compareBy({ -it.second }, { it.first })).take(10).map { mapOf("term" to it.first, "priority" to it.second) }
            }
            "search" -> {
                val term = q["q"].orEmpty().trim()
                val hits = videos(pid).filter { term.isNotEmpty() && term.lowercase() in searchText(it) }
                "<html><body><h3>${esc(term)} (${hits.size})</h3><ul>" + hits.joinToString("") { pick(it) + "</li>" } + "</ul></body></html>"
            }
            "assignments" -> "<body><h3>${esc(user?.first_name.orEmpty())}</h3><ul>" + user?.assignments.orEmpty().mapNotNull { a ->
                video(a.media_id)?.takeIf { it.product_id == pid }?.let { pick(it) + " (${esc(a.due)})</li>" }
            }.joinToString("") + "</ul>"
            "lookup_word" -> lookup(q, product(pid))
            "get_fitb_words" -> v?.let { lines(it) }?.let { lines ->
                val all = lines.flatMapIndexed { i, l -> words(l.t).map { i to it["word"]!! } }.filter { it.second.isNotEmpty() }
                val random = lines.indices.shuffled().take(10).map { i -> i to all.filter { it.first == i }.maxBy { it.second.length }.second }
                mapOf("random_words" to mapOf("indices" to random.map { it.first }, "words" to random.map { it.second }),
                    "all_words" to mapOf("indices" to all.map { it.first }, "words" to all.map { it.second }), "success" to true)
            }
            "get_distractors" -> {
                val pool = product(pid)?.lines.orEmpty().flatMap { words(it[0]) }.map { it["word"]!! }.filter { it.isNotEmpty() }.distinct()
                q["words"].orEmpty().split("||").filter { it.isNotEmpty() }.distinct().map { w ->
                    mapOf("word" to w, "distractors" to (pool - w).shuffled().sortedBy { abs(it.length - w.length) }.take(3))
                }
            }
            "authenticate" -> {
                val u = data.users.find {
                    (it.username.equals(q["username"], true) || it.email.equals(q["username"], true)) && it.password == q["password"]
                }
                if (u == null) mapOf("success" to false, "error" to listOf("Wrong username or password"))
                else mapOf("success" to true, "user" to userJson(u, login(u), pid), "error" to listOf<Any>())
            }
            "register" -> {
                val name = q["username"].orEmpty().trim()
                val mail = q["email"].orEmpty().trim()
                val msg = when {
                    name.isEmpty() || mail.isEmpty() || q["password"].isNullOrEmpty() -> "Username, e-mail and password are required"
                    data.users.any { it.username.equals(name, true) } -> "The username $name is already taken"
                    data.users.any { it.email.equals(mail, true) } -> "An account already uses $mail"
                    else -> null
                }
                if (msg != null) mapOf("success" to false, "msg" to msg)
                else User(data.users.maxOf { it.user_id } + 1, name, q["password"]!!, mail, q["first_name"].orEmpty(), q["last_name"].orEmpty())
                    .let { data.users.add(it); mapOf("success" to true, "msg" to "", "userData" to userJson(it, login(it), pid)) }
            }
            "user_data" -> user?.let { userJson(it, sid, pid) }
            "sign_out" -> mapOf("success" to (sessions.remove(sid) != null), "msg" to "")
            "send_user_password" -> data.users.find { it.email.equals(q["email"].orEmpty().trim(), true) }
                ?.let { mapOf("success" to true, "msg" to "A password reminder was sent to ${it.email}") }
                ?: mapOf("success" to false, "msg" to "No account uses ${q["email"].orEmpty()}")
            "set_bookmark" -> if (user == null || v == null) null
                else mapOf("bookmarked" to (!user.bookmarks.remove(v.media_id) && user.bookmarks.add(v.media_id)))
            "save_game_score" -> if (user == null || v == null) null else {
                user.scores.add(Score(v.media_id, q["game_type"].orEmpty(), q["points"]?.toIntOrNull() ?: 0, now()))
                mapOf("success" to true, "msg" to "Score saved")
            }
            "log_video_start" -> v?.let {
                val id = logs.size + 1
                logs[id] = Log(user?.user_id, it.media_id, now())
                mapOf("video_log_id" to id)
            }
            "update_pct_watched" -> mapOf("records_updated" to (logs[q["video_log_id"]?.toIntOrNull() ?: 0]?.let {
                it.pct = q["pct_watched"]?.toLongOrNull() ?: it.pct
                it.time = q["engagement_time"]?.toLongOrNull() ?: it.time
                true
            } ?: false))
            else -> null
        }
        val body = if (reply is String) reply else reply?.let { gson.toJson(it) } ?: "false"
        send(ex, 200, if (body.startsWith("<")) "text/html; charset=utf-8" else "application/json; charset=utf-8", body.toByteArray())
    }

    // /media/<media_id>/video.mp4 (file videos): video.mp4 beside data.json, a 42 s picture of one colour;
    // /media/<media_id>/card<n>.mp3 (card audio): bytes built from the card's word
    private fun media(ex: HttpExchange) {
        val parts = ex.requestURI.path.split("/")
        val v = video(parts.getOrNull(2)?.toIntOrNull() ?: 0)
        val name = parts.getOrNull(3).orEmpty()
        val card = Regex("card(\\d+)\\.mp3").matchEntire(name)?.let { v?.cards?.getOrNull(it.groupValues[1].toInt()) }
        val bytes = when {
            v != null && v.source != "youtube" && name == "video.mp4" -> videoFile
            card != null -> card.repeat(64).toByteArray()
            else -> null
        }
        if (bytes == null) send(ex, 404, "text/plain", "false".toByteArray())
        else send(ex, 200, if (name.endsWith(".mp4")) "video/mp4" else "audio/mpeg", bytes)
    }

    // /img/<media_id>.png, /img/logo_<product_id>.png, /img/user_<user_id>.png: an 8x8 PNG in the item's colour
    private fun image(ex: HttpExchange) {
        val key = ex.requestURI.path.removePrefix("/img/").removeSuffix(".png")
        val hex = key.toIntOrNull()?.let { video(it)?.color } ?: data.products.find { "logo_${it.product_id}" == key }?.color
            ?: "#%06x".format(key.hashCode() and 0xffffff)
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.decode(hex); fillRect(0, 0, 8, 8); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }
}

fun main(args: Array<String>) {
    val stand = ServiceStandIn()
    println(stand.start(args.getOrNull(0)?.toInt() ?: 8765))
}
