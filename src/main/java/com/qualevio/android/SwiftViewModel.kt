/*
 * Holds the app's screen state as Compose state and turns user actions into service calls. Each
 * action runs in one main-thread coroutine scope through action, which sets busy, clears error and
 * turns any thrown message into error. Navigation is a route string plus a back stack: go only
 * switches the route, while open and back also call reload, which hands the route and a fresh
 * generation to reloadSection. Many operations send a request through api, keep the reply in a
 * state field, then reload the dashboard, the book page or a section. Preferences, both addresses,
 * a pending study rating and the closure ticket live in the vault so they outlive a restart, and
 * init uses them to pick the first screen.
 */
package com.qualevio.android

import android.content.Context
import android.net.Uri
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualevio.android.data.ApiClient
import com.qualevio.android.data.ClosureTransport
import com.qualevio.android.data.Rules
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.encoded
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * The context backs the vault and the content resolver that read and mime use for picked files.
 */
class SwiftViewModel(private val context: Context) {
  /**
   * SupervisorJob keeps one failed child from cancelling the other launched jobs, and
   * Main.immediate keeps every state write on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  val vault = SessionVault(context)
  // The saved addresses win over the build's test origin; configure changes and saves both.
  var base by mutableStateOf(savedState("api-base") ?: BuildConfig.TEST_SERVICE_ORIGIN)
  var mediaBase by mutableStateOf(savedState("media-base") ?: BuildConfig.TEST_SERVICE_ORIGIN)
  /**
   * The client takes base once, here. Later moves go through configure, which calls changeBase and
   * then copies the client's base back into base.
   */
  val api = ApiClient(vault, base)

  var route by mutableStateOf("login")
  val stack = mutableListOf<String>()
  /**
   * A plain counter, not observable state. Only reload increments it; the other callers of
   * reloadSection pass its current value.
   */
  var generation = 0
  var dialog by mutableStateOf("")
  var dialogData by mutableStateOf(JSONObject())
  var pureFocus by mutableStateOf(false)
  var notice by mutableStateOf("")
  var message by mutableStateOf("")
  var error by mutableStateOf("")
  var busy by mutableStateOf(false)
  /**
   * Read-only alias of busy.
   */
  val working get() = busy
  var loadingNotice by mutableStateOf(false)
  var theme by mutableStateOf(savedState("theme") ?: "light")
  var appearanceOpen by mutableStateOf(false)
  /**
   * Setting appearance saves the theme under "theme" and closes the appearance picker in the same
   * step.
   */
  var appearance: String
    get() = theme
    set(value) { theme = value; saveState("theme", value); appearanceOpen = false }

  var user by mutableStateOf(JSONObject())
  /**
   * Every sign-out path in this class resets user to an empty JSONObject, which turns this false.
   */
  val authenticated get() = user.text("id").isNotBlank()
  var authOptions by mutableStateOf(JSONObject())
  /**
   * Plain field, not Compose state, so the UI does not redraw when it changes. It is read by init,
   * retryClosure and checkClosure.
   */
  var closureTicket = savedState("closure-ticket").orEmpty()
  var dashboard by mutableStateOf(JSONObject())
  var books by mutableStateOf(emptyList<JSONObject>())
  var content by mutableStateOf(JSONObject())
  var consent by mutableStateOf(JSONObject())
  var orders by mutableStateOf(emptyList<JSONObject>())
  var feedback by mutableStateOf(emptyList<JSONObject>())
  var feedbackDraft by mutableStateOf("")
  var feedbackType by mutableStateOf("使用问题")
  var files by mutableStateOf(emptyList<JSONObject>())
  var backups by mutableStateOf(emptyList<JSONObject>())
  var importPreview by mutableStateOf<JSONObject?>(null)
  var selectedBook by mutableStateOf("")

  var bookId by mutableStateOf("")
  var bookQuery by mutableStateOf("")
  var bookPage by mutableStateOf(1)
  var book by mutableStateOf(JSONObject())
  var weakWords by mutableStateOf(emptyList<JSONObject>())
  // "all", "weak" (生词) or "mistakes" (错题).
  var weakFilter by mutableStateOf("all")
  /**
   * Any other filter value keeps every word. For example, a word with weak false and mistakes 2 is
   * shown under "mistakes" and "all" but not under "weak".
   */
  val weakFiltered get() = weakWords.filter { when (weakFilter) { "weak" -> it.flag("weak"); "mistakes" -> it.number("mistakes") > 0; else -> true } }
  var weakPage by mutableStateOf(1)

  /**
   * Read once when the model is built. A missing key gives the defaults "us" and false, and
   * saveStudySettings writes the four values back.
   */
  private val studySettings = JSONObject(savedState("study-settings") ?: "{}")
  var studyAccent by mutableStateOf(studySettings.text("accent", "us"))
  var studyLoop by mutableStateOf(studySettings.flag("loop"))
  var studyAuto by mutableStateOf(studySettings.flag("auto"))
  var autoMeaning by mutableStateOf(studySettings.flag("meaning"))
  var study by mutableStateOf(JSONObject())
  var studyCursor by mutableStateOf(0)
  /**
   * Falls back to an empty object when the cursor is past the round's words, so callers can read
   * fields without a null check.
   */
  val studyWord get() = study.rows("words").getOrNull(studyCursor) ?: JSONObject()
  var studyKind by mutableStateOf("new")
  var studyBook by mutableStateOf("")
  var mode by mutableStateOf("meaning")
  var revealed by mutableStateOf(false)
  var answer by mutableStateOf("")

  var quiz by mutableStateOf(JSONObject())
  var quizIndex by mutableStateOf(0)
  val question get() = quiz.rows("questions").getOrNull(quizIndex) ?: JSONObject()
  var quizChecked by mutableStateOf(false)
  var quizFeedback by mutableStateOf<JSONObject?>(null)
  var result by mutableStateOf(JSONObject())
  var adventureState by mutableStateOf(JSONObject())
  var restoreScore by mutableStateOf<JSONObject?>(null)
  var bossText by mutableStateOf("")

  var listeningBook by mutableStateOf(savedState("listening-book").orEmpty())
  var listeningPrefs by mutableStateOf(JSONObject(savedState("listening-prefs") ?: "{}"))
  var listen by mutableStateOf(JSONObject())
  var listenIndex by mutableStateOf(0)
  val listenWord get() = listen.rows("words").getOrNull(listenIndex) ?: JSONObject()
  var listenHidden by mutableStateOf(false)
  var listeningLoaded by mutableStateOf(false)
  var listeningStartRequest by mutableStateOf(0)
  /**
   * Compared against listeningStartRequest in consumeListeningStart.
   */
  private var consumedListeningStart = 0

  init {
    // A saved ticket means a closure is being followed; otherwise a saved session signs in again.
    if (closureTicket.isNotBlank()) { route = "closure"; reload() }
    else action { if (runCatching { loadDashboard() }.isSuccess) route = "home" else reloadSection("login", generation) }
  }

  /**
   * Runs block in the model's scope with busy set. A thrown message (validation or ApiFailure)
   * becomes error; work done before the throw stays.
   */
  fun action(block: suspend () -> Unit) {
    // The launch returns at once. The caller gets no result; the outcome shows only through the
    // state fields.
    scope.launch {
      busy = true; error = ""
      // CancellationException is rethrown so a cancelled job stays cancelled instead of being
      // reported as an error.
      try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "操作失败" } finally { busy = false }
    }
  }

  /** As action; with toastOnSuccess a returned String is shown as the message. */
  fun execute(toastOnSuccess: Boolean = false, block: suspend () -> Any?) = action { val done = block(); if (toastOnSuccess && done is String) message = done }

  /**
   * Callers pass null once a value is no longer needed, as with pending-rating and closure-ticket.
   */
  fun saveState(key: String, value: String?) = vault.put(key, value)
  fun savedState(key: String): String? = vault.get(key)
  // Named apart on the JVM from the setters of error and dialog.
  @JvmName("showError") fun setError(text: String) { error = text }
  @JvmName("openDialog") fun setDialog(name: String) { dialog = name }
  internal fun setAuthOptions(options: JSONObject) { authOptions = options }

  /**
   * A move to the route already shown pushes nothing. For example, going from "home" to "book"
   * pushes "home", but a second go("book") leaves the stack as it is.
   */
  private fun go(next: String) { if (next != route) stack.add(route); route = next }
  fun open(next: String) { go(next); reload() }
  /**
   * An empty stack falls back to "home" or "login" depending on authenticated. Either way the new
   * route is reloaded.
   */
  fun back() { route = stack.removeLastOrNull() ?: if (authenticated) "home" else "login"; reload() }
  /**
   * Page and query are reset before open, so its reload fetches page 1 with no filter.
   */
  fun openBook(id: String) { bookId = id; bookPage = 1; bookQuery = ""; open("book") }

  /** Reloads the current route's section; a load running over 600 ms shows the loading notice. */
  fun reload() {
    // The number is taken before the coroutine starts, so this load keeps its own generation even
    // if another reload begins meanwhile.
    val r = ++generation
    action {
      // A separate child of the scope, cancelled in finally. A 300 ms load never shows the notice;
      // a 1 s load shows it from 600 ms until it ends.
      val slow = scope.launch { delay(600); loadingNotice = true }
      try { reloadSection(route, r) } finally { slow.cancel(); loadingNotice = false }
    }
  }

  /**
   * The checks run in order and the first failure becomes error, so nothing is sent until every
   * field passes.
   */
  fun register(name: String, email: String, password: String, direction: String, age: String, accepted: Boolean) = action {
    if (!Rules.validAge(age) || !accepted) throw IllegalArgumentException("请确认年满14周岁并阅读、同意协议")
    if (!Regex("[A-Za-z0-9_]{3,40}").matches(name)) throw IllegalArgumentException("账号为3–40位字母、数字或下划线")
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw IllegalArgumentException("请输入有效的邮箱地址")
    Rules.passwordError(password)?.let { throw IllegalArgumentException(it) }
    if (direction.isBlank()) throw IllegalArgumentException("请选择一项学习方向")
    user = api.request("/auth/register", "POST", json("username" to name, "email" to email,
      "password" to password, "identity" to direction, "ageRange" to age, "accepted" to true,
      "termsVersion" to "1.1", "privacyVersion" to "1.1"))
    // Clears feedback state left over from any previous account on this device.
    feedbackDraft = ""; feedbackType = "使用问题"; feedback = emptyList()
    loadDashboard()
    // The stack is cleared so back cannot lead to the sign-up screens.
    route = "home"; stack.clear()
  }

  fun forgot(email: String) = action {
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw IllegalArgumentException("请输入有效的邮箱地址")
    message = api.request("/auth/forgot", "POST", json("email" to email)).text("message")
  }

  fun password(old: String, new: String) = action {
    if (old.isBlank()) throw IllegalArgumentException("请输入原密码")
    Rules.passwordError(new)?.let { throw IllegalArgumentException(it) }
    api.request("/profile/password", "POST", json("oldPassword" to old, "newPassword" to new))
    api.clearSession()
    user = JSONObject(); route = "login"; dialog = ""; message = "密码已修改，请重新登录"
  }

  fun closeAccount(password: String) = action {
    if (password.isBlank()) throw IllegalArgumentException("请输入当前密码确认")
    // Two random UUIDs joined into one ticket. It is saved before the request, so a lost reply
    // still leaves a ticket for init to follow after a restart.
    closureTicket = UUID.randomUUID().toString() + UUID.randomUUID()
    saveState("closure-ticket", closureTicket)
    content = api.request("/auth/close-account", "POST", json("password" to password, "ticket" to closureTicket))
    // vault.clear also wipes the ticket and the addresses just saved, which is why the lines below
    // write them again.
    api.clearSession(); vault.clear()
    // The ticket is written again after the local data has been cleared
    saveState("closure-ticket", closureTicket)
    // So is the connection setting (kept in the same vault), so that the progress is read from this server after a restart.
    saveState("api-base", base); saveState("media-base", mediaBase)
    user = JSONObject(); dashboard = JSONObject(); stack.clear(); dialog = ""
    route = "closure"; checkClosure()
  }

  fun signIn(name: String, password: String) = action { signInWith(name, password) }
  fun resetPassword(token: String, password: String) = action { resetPasswordRequest(token, password) }
  /**
   * If the logout request throws, the session, user and route are left untouched and only error is
   * set.
   */
  fun logout() = action {
    api.request("/auth/logout", "POST", json())
    api.clearSession()
    user = JSONObject(); dashboard = JSONObject(); dialog = ""; stack.clear(); route = "login"
  }
  /**
   * Asks the service to retry the closure and then reads the status again with the same ticket.
   */
  fun retryClosure() = action { api.request("/auth/closure-retry", "POST", json("ticket" to closureTicket)); checkClosure() }

  /** Reads the closure status with the saved ticket; once it is COMPLETED the ticket is no longer kept. */
  internal suspend fun checkClosure() {
    // The status is fetched with the ticket on the IO dispatcher through ClosureTransport rather
    // than api.request.
    content = withContext(Dispatchers.IO) { ClosureTransport.status(api.base, closureTicket) }
    // Only the saved copy is dropped; closureTicket keeps its value in memory. After a restart,
    // init no longer finds a ticket and takes the sign-in path.
    if (content.text("status") == "COMPLETED") saveState("closure-ticket", null)
  }

  /**
   * Validates both addresses (HTTPS only) and throws on an unusable one; on success the client moves
   * to the new server, both are saved and the app returns to login.
   */
  fun configure(api: String, media: String) {
    // This runs outside action, so a rejected address throws straight to the caller and nothing is
    // changed. The media address is only checked; its trimmed input is what gets stored.
    val apiBase = ApiClient.validateBase(api)
    ApiClient.validateBase(media)
    this.api.changeBase(apiBase)
    // base is read back from the client so it holds the form changeBase kept. For mediaBase,
    // spaces and trailing slashes are removed here.
    base = this.api.base; mediaBase = media.trim().trimEnd('/')
    saveState("api-base", base); saveState("media-base", mediaBase)
    // The user is reset and the login route reloaded, so a session from the old server is not
    // shown against the new one.
    user = JSONObject(); stack.clear(); route = "login"; reload()
  }

  suspend fun loadDashboard() {
    // A rating saved before its request returned is sent first (sign-in keeps it only for its owner).
    savedState("pending-rating")?.let { api.request("/study/ratings", "POST", JSONObject(it)); saveState("pending-rating", null) }
    dashboard = api.request("/dashboard")
    // user and books are both replaced from the dashboard reply.
    user = dashboard.objectAt("user"); books = dashboard.rows("books")
  }
  internal suspend fun loadWeak() { weakWords = api.request("/weak").rows("items") }
  /**
   * bookId and the query are URL-encoded; the page number is sent as is.
   */
  internal suspend fun loadBook() { book = api.request("/books/${encoded(bookId)}/words?page=$bookPage&q=${encoded(bookQuery)}") }

  fun saveProfile(displayName: String) = action { user = api.request("/profile", "PUT", json("displayName" to displayName)); message = "资料已保存" }
  /**
   * The whole file is read into memory first, and the reply replaces user.
   */
  fun uploadAvatar(uri: Uri) = action { user = api.upload("/profile/avatar", "avatar", mime(uri), read(uri)); message = "头像已更新" }
  fun saveSettings(dailyQuota: Int?, reviewLimit: Int?) = action { api.request("/profile/settings", "PUT", json("dailyQuota" to dailyQuota, "reviewLimit" to reviewLimit)); loadDashboard(); message = "学习设置已保存" }
  fun resetLearning() = action { api.request("/profile/reset-learning", "POST", json("confirmation" to "RESET")); dialog = ""; loadDashboard(); message = "已恢复初始状态" }

  /**
   * Null from openInputStream becomes an IllegalArgumentException, which action turns into error.
   */
  private suspend fun read(uri: Uri) = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: throw IllegalArgumentException("无法读取所选文件")
  private fun mime(uri: Uri) = context.contentResolver.getType(uri) ?: "application/octet-stream"

  fun createBook(title: String) = action { api.request("/books", "POST", json("name" to title)); dialog = ""; loadDashboard(); message = "词书已创建" }
  /**
   * Starts again from page 1, since earlier page numbers may not exist for the new query.
   */
  fun searchBook(query: String) = action { bookQuery = query; bookPage = 1; searchBookLoad() }
  fun saveWord(id: String?, word: String, meaning: String, example: String, pos: String) = action {
    val body = json("word" to word, "meaning" to meaning, "example_text" to example, "pos" to pos)
    // A null id creates a word with POST; any other id updates that word with PUT.
    if (id == null) api.request("/books/${encoded(bookId)}/words", "POST", body) else api.request("/books/${encoded(bookId)}/words/${encoded(id)}", "PUT", body)
    dialog = ""; loadBook()
  }
  /**
   * The deletes run one request at a time. If one fails, the earlier ones stay deleted and the
   * dialog stays open because dialog is never reset.
   */
  fun deleteWords(ids: List<String>) = action { ids.forEach { api.request("/books/${encoded(bookId)}/words/${encoded(it)}", "DELETE") }; dialog = ""; loadBook() }
  fun weak(word: JSONObject, add: Boolean) = action {
    if (add) api.request("/weak", "POST", json("wordId" to word.text("id"))) else api.request("/weak/${encoded(word.text("id"))}", "DELETE")
    // Re-reads the current section under the current generation, without bumping it.
    message = if (add) "已加入生词本" else "已移出生词本"; reloadSection(route, generation)
  }

  fun startStudy(kind: String, bookId: String) = action {
    // The round is opened with go rather than open, so no reload runs; the posted round is the
    // screen's data.
    study = api.request("/study/rounds", "POST", json("kind" to kind, "book" to bookId))
    // An empty round goes straight to the done page, which then says there is nothing to learn.
    studyKind = kind; studyBook = bookId; studyCursor = 0; revealed = false; answer = ""; go(if (study.rows("words").isEmpty()) "done" else "study")
  }
  fun switchMode(next: String) { mode = next; revealed = false; answer = "" }
  /**
   * If the post throws, the rating stays saved and the cursor does not move. The next
   * loadDashboard sends it.
   */
  fun rate(value: String) = action {
    val rating = json("roundId" to study.text("roundId"), "wordId" to studyWord.text("id"), "rating" to value, "mode" to mode)
    // Kept until the server has it, so a rating survives a lost reply or a restart.
    saveState("pending-owner", user.text("id")); saveState("pending-rating", rating.toString())
    api.request("/study/ratings", "POST", rating)
    saveState("pending-rating", null)
    revealed = false; answer = ""
    // With 3 words and the cursor at 2, 3 < 3 fails, so the route becomes "done".
    if (studyCursor + 1 < study.rows("words").size) studyCursor++ else route = "done"
  }
  fun saveNote(note: String) = action {
    api.request("/study/notes/${encoded(studyWord.text("id"))}", "PUT", json("note" to note))
    // Works on a copy made through toString so study gets a new object; changing the existing
    // object in place would leave the state reference unchanged and the screen would not update.
    study = JSONObject(study.toString()).also { it.getJSONArray("words").getJSONObject(studyCursor).put("note", note) }
    message = "笔记已保存"
  }
  fun saveStudySettings() {
    // Only saves. The four fields were already set as the user changed them.
    saveState("study-settings", json("accent" to studyAccent, "loop" to studyLoop, "auto" to studyAuto, "meaning" to autoMeaning).toString())
    dialog = ""
  }

  /** kind is "unit", "vocabulary" or "mistakes"; unit = true limits the quiz to the round just studied. */
  fun startQuiz(kind: String = "unit", unit: Boolean = false) = action { beginQuiz(json("kind" to kind, "roundId" to if (unit) study.text("roundId") else null)) }
  /**
   * Repeats the current quiz's kind and names the quiz being retried in retryOf.
   */
  fun restartQuiz(wrongOnly: Boolean) = action { beginQuiz(json("kind" to quiz.text("kind"), "retryOf" to quiz.text("id"), "wrongOnly" to wrongOnly)) }
  private suspend fun beginQuiz(body: JSONObject) {
    quiz = api.request("/quizzes", "POST", body)
    // Pushes the previous route, so back from the quiz returns to where it was started.
    quizIndex = 0; answer = ""; quizChecked = false; quizFeedback = null; go("quiz")
  }
  fun quizDraft(value: String) { answer = value }
  fun confirmQuiz(skip: Boolean = false) = action {
    // A skip sends an empty answer with skipped true but leaves the typed draft in answer.
    quizFeedback = api.request("/quizzes/${encoded(quiz.text("id"))}/answers", "POST", json("questionId" to question.text("id"), "answer" to if (skip) "" else answer, "skipped" to skip))
    quizChecked = true
  }
  fun nextQuestion() = action {
    // With 5 questions, index 4 fails the test and the results are posted. route is then set
    // directly, so "quiz" is not pushed and back skips the finished quiz.
    if (quizIndex + 1 < quiz.rows("questions").size) { quizIndex++; answer = ""; quizChecked = false; quizFeedback = null }
    else { result = api.request("/quizzes/${encoded(quiz.text("id"))}/results", "POST", json()); route = "result" }
  }

  fun editBoss(text: String) { bossText = text }
  /**
   * The reply goes to restoreScore and the adventure section is reloaded, whatever the current
   * route is.
   */
  fun enterBoss() = action { restoreScore = api.request("/adventure/boss", "POST", json("answer" to bossText)); reloadSection("adventure", generation) }
  /**
   * Taken from the clock; the caller passes it to freeBoss.
   */
  fun seed(): Long = System.currentTimeMillis()
  fun freeBoss(seed: Long) = action { adventureState = api.request("/adventure/free", "POST", json("seed" to seed)) }

  fun selectListeningBook(id: String) {
    listeningBook = id; saveState("listening-book", id)
    // The old round is cleared and the book saved before reload, so the new book's round is
    // loaded.
    listen = JSONObject(); listenIndex = 0; listeningLoaded = false; reload()
  }
  fun saveListenSettings(settings: JSONObject) { listeningPrefs = settings; saveState("listening-prefs", settings.toString()); dialog = "" }
  /** True once for each new start request that a listen reload made. */
  fun consumeListeningStart(): Boolean {
    if (listeningStartRequest == consumedListeningStart) return false
    // For example, with request 3 and consumed 2, this returns true and records 3; the next call
    // returns false until another request arrives.
    consumedListeningStart = listeningStartRequest; return true
  }
  fun selectListen(index: Int) = action { listenProgress(index) }
  fun skipListen(delta: Int) = action { skipListenBy(delta) }
  internal suspend fun nextListenRound() {
    listen = api.request("/listening/round", "POST", json("book" to listeningBook))
    // Starts the new round at its first word and reports that position.
    listenProgress(0)
  }
  /** Moves to index and reports the position without marking a word completed, as the service does. */
  internal suspend fun listenProgress(index: Int) {
    listenIndex = index
    api.request("/listening/progress", "PUT", json("book" to listeningBook, "roundId" to listen.text("roundId"), "wordId" to listenWord.text("id"), "completedWordId" to null))
  }

  fun sendFeedback(type: String, draft: String) = action {
    // Types other than 使用问题 travel as a 【type】 line before the text; the list reads it back.
    api.request("/feedback", "POST", json("message" to if (type == "使用问题") draft else "【$type】\n$draft"))
    feedbackDraft = ""; reloadSection("help", generation); message = "反馈已提交"
  }

  /**
   * The new order becomes dialogData, and pay, cancel and refund later read its id from there.
   */
  fun createOrder(channel: String) = action { dialogData = api.request("/orders", "POST", json("channel" to channel)); dialog = "payment"; reloadSection("member", generation) }
  fun continueOrder(order: JSONObject) { dialogData = order; dialog = "payment" }
  fun pay() = action { api.request("/orders/${encoded(dialogData.text("id"))}/pay", "POST", json()); dialog = ""; reloadSection("member", generation) }
  fun cancelOrder() = action { api.request("/orders/${encoded(dialogData.text("id"))}/cancel", "POST", json()); dialog = ""; reloadSection("member", generation) }
  fun refund(reason: String) = action { api.request("/orders/${encoded(dialogData.text("id"))}/refund", "POST", json("reason" to reason)); dialog = ""; message = "退款申请已提交"; reloadSection("member", generation) }
  /**
   * The reply replaces user.
   */
  fun memberReminder(enabled: Boolean? = null, autoRenew: Boolean? = null) = action { user = api.request("/profile/reminder", "PUT", json("renewal_reminder" to enabled, "auto_renew" to autoRenew)) }

  /**
   * The reply is kept as importPreview, whose id commitImport sends back.
   */
  fun importFile(uri: Uri, name: String) = action { importPreview = api.upload("/imports", name, mime(uri), read(uri)); dialog = "import-preview" }
  fun commitImport(name: String) = action {
    // importPreview is cleared only after the commit succeeds, so a failed commit can be sent
    // again.
    api.request("/imports/commit", "POST", json("importId" to importPreview?.text("id"), "name" to name))
    importPreview = null; dialog = ""; loadDashboard(); message = "导入完成"
  }
  fun export(range: String, mode: String, format: String, start: Int, size: Int) = action {
    // The book comes from selectedBook, and size is sent as "limit".
    api.request("/exports", "POST", json("range" to range, "mode" to mode, "format" to format, "book" to selectedBook, "start" to start, "limit" to size))
    loadFiles(); loadDashboard(); message = "文件生成已提交"
  }
  fun refreshFiles() = action { loadFiles() }
  fun repairFile(id: String) = action { api.request("/exports/${encoded(id)}/repair", "POST", json()); loadFiles() }
  private suspend fun loadFiles() { files = api.request("/exports").rows("items") }
  /**
   * The list is fetched again after creating, so the new backup appears.
   */
  fun createBackup() = action { api.request("/backups", "POST", json()); backups = api.request("/backups").rows("items"); message = "备份已创建" }
  fun previewBackup(id: String) = action { dialogData = api.request("/backups/${encoded(id)}/preview"); dialog = "backup-restore" }
  fun restoreBackup(dailyQuota: Int?, reviewLimit: Int?) = action {
    // The preview stored in dialogData by previewBackup names the backup under "backupId", not
    // "id".
    api.request("/backups/${encoded(dialogData.text("backupId"))}/restore", "POST", json("dailyQuota" to dailyQuota, "reviewLimit" to reviewLimit))
    dialog = ""; loadDashboard(); message = "学习数据已还原"
  }
}
