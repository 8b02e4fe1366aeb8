#!/usr/bin/env node
// Stand-in for the app's own server, which can't be had here: a small Node.js (20) HTTPS server on
// localhost that keeps all state in memory and answers the paths the app calls (the view model's list),
// so the app and its tests run on this machine. Its answers are computed from the requests it receives;
// the sample word books come from words.json beside it.
//
// Start:  node stubs/server/server.js --port <n> --pfx <path.p12> [--passphrase changeit] [--log <file>]
//   --port  0 takes any free port; when ready it prints one line "listening <port>" on stdout.
//   --pfx   the PKCS12 key pair (the build makes target/tls/server.p12 with tls.groovy, password changeit).
//   --log   appends one line per request, and every mail, to that file.
//   Its one package (xlsx, for Excel files) is installed with: npm ci --prefix stubs/server
//
// The app reaches it through its connection setting: API https://localhost:<port>, audio https://localhost:<port>.
// No mail is sent: each is printed on stdout (and logged) as "mail to <email>: reset token <token>".
// Payment is billing: an order stays unpaid and paying is refused. The store is globalThis.standIn (and
// module.exports), so a test preload (node -r <hook.js> server.js ...) can reach it.
'use strict'
const https = require('https')
const fs = require('fs')
const path = require('path')
const crypto = require('crypto')
const zlib = require('zlib')
const XLSX = require('xlsx')

const args = {}
for (let i = 2; i < process.argv.length; i++) if (process.argv[i].startsWith('--')) args[process.argv[i].slice(2)] = process.argv[++i]

function log(line) { if (args.log) fs.appendFileSync(args.log, `${new Date().toISOString()} ${line}\n`) }
function mail(to, text) { const line = `mail to ${to}: ${text}`; process.stdout.write(line + '\n'); log(line) }

// ---------------------------------------------------------------- state
const DAY = 86400000
const BUSINESS = {
  salesEnabled: true, mockAutoRenewEnabled: false, priceCents: 1900, membershipDays: 30, memberBooks: 100, memberWords: 100000,
  freeDailyNew: 20, freeMonthlyGeneration: 3, freeBooks: 10, freeWords: 10000, roundSize: 20
}
const TERMS_VERSION = '1.1'
const PRIVACY_VERSION = '1.1'
const DIRECTIONS = [
  { id: 'school', label: '中小学英语' }, { id: 'college', label: '大学四六级' }, { id: 'exam', label: '考研 / 出国考试' },
  { id: 'work', label: '职场英语' }, { id: 'daily', label: '日常兴趣' }
]
// Each age range id starts with its lower bound; the app and the server refuse one below 14.
const AGE_RANGES = [{ id: '0-13', label: '未满14周岁' }, { id: '14-17', label: '14–17岁' }, { id: '18+', label: '18岁及以上' }]
const lowerAge = id => parseInt(id, 10) || 0

const store = {
  seq: 0,
  users: new Map(),       // id -> user (account, settings and all of that user's learning data)
  sessions: new Map(),    // session id (cookie SESSION) -> { csrf, userId }
  resets: new Map(),      // reset token -> { userId, expires }
  closures: new Map(),    // closure ticket -> { ticket, userId, status, step, message, retries, ... }
  books: new Map(),       // book id -> { id, name, official, owner, words: [word id] }
  words: new Map()        // word id -> { id, word, pos, meaning, ipa_us, ipa_uk, audio_us, audio_uk, example_text, owner }
}
globalThis.standIn = store
module.exports = store

const nextId = prefix => `${prefix}${++store.seq}`
const now = () => Date.now()
const iso = t => new Date(t).toISOString()
const today = () => new Date().toISOString().slice(0, 10)
const month = () => new Date().toISOString().slice(0, 7)

const sample = JSON.parse(fs.readFileSync(path.join(__dirname, 'words.json'), 'utf8'))
for (const w of sample.words) {
  const id = `o-${w.word}`
  store.words.set(id, { id, word: w.word, pos: w.pos, meaning: w.meaning, ipa_us: w.ipa_us, ipa_uk: w.ipa_uk, audio_us: w.audio_us, audio_uk: w.audio_uk, example_text: `${w.example_en}\n${w.example_zh}`, owner: '' })
}
for (const b of sample.books) store.books.set(b.id, { id: b.id, name: b.name, description: b.description, official: true, owner: '', words: b.words.map(w => `o-${w}`), created_at: iso(0) })

// ---------------------------------------------------------------- http plumbing
class Fail extends Error { constructor(status, code, message) { super(message); this.status = status; this.code = code } }
const fail = (status, code, message) => { throw new Fail(status, code, message) }
const need = (cond, status, code, message) => { if (!cond) fail(status, code, message) }
class Raw { constructor(body, type, name) { this.body = body; this.type = type; this.name = name } }

const routes = []
function on(method, pattern, handler, opts = {}) {
  const keys = []
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]*)' }) + '$')
  routes.push({ method, re, keys, handler, auth: opts.auth !== false })
}

function cookies(req) {
  const out = {}
  for (const part of (req.headers.cookie || '').split(';')) { const i = part.indexOf('='); if (i > 0) out[part.slice(0, i).trim()] = part.slice(i + 1).trim() }
  return out
}
function newSession(res, userId = '') {
  const sid = crypto.randomBytes(24).toString('hex')
  const session = { id: sid, csrf: crypto.randomBytes(24).toString('hex'), userId }
  store.sessions.set(sid, session)
  res.setHeader('Set-Cookie', `SESSION=${sid}; Path=/; Secure; HttpOnly; SameSite=Lax`)
  return session
}
function dropSession(res, session) {
  if (session) store.sessions.delete(session.id)
  res.setHeader('Set-Cookie', 'SESSION=; Path=/; Max-Age=0; Secure; HttpOnly')
}
function revokeSessions(userId) { for (const [sid, s] of store.sessions) if (s.userId === userId) store.sessions.delete(sid) }

function multipart(req, body) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '')
  need(m, 400, 'BAD_UPLOAD', '上传格式无效')
  const sep = Buffer.from('--' + (m[1] || m[2]).trim())
  const parts = {}
  let at = body.indexOf(sep)
  while (at >= 0) {
    const start = at + sep.length
    if (body.slice(start, start + 2).toString() === '--') break
    const headEnd = body.indexOf('\r\n\r\n', start)
    const next = body.indexOf(sep, headEnd)
    if (headEnd < 0 || next < 0) break
    const head = body.slice(start, headEnd).toString('utf8')
    const name = /[; ]name="([^"]*)"/i.exec(head)
    const filename = /filename="([^"]*)"/i.exec(head)
    const type = /content-type:\s*([^\r\n]+)/i.exec(head)
    if (name) parts[name[1]] = { filename: filename ? filename[1] : '', type: type ? type[1].trim() : '', data: body.slice(headEnd + 4, next - 2) }
    at = next
  }
  return parts
}

function send(res, status, payload, extra = {}) {
  const body = Buffer.from(JSON.stringify(payload))
  res.writeHead(status, { 'Content-Type': 'application/json;charset=UTF-8', 'Content-Length': body.length, ...extra })
  res.end(body)
}

async function handle(req, res) {
  const url = new URL(req.url, 'https://localhost')
  const chunks = []
  let size = 0
  for await (const chunk of req) { size += chunk.length; if (size > 12 * 1024 * 1024) return send(res, 413, { code: 'TOO_LARGE', message: '请求内容过大' }); chunks.push(chunk) }
  const body = Buffer.concat(chunks)
  const done = status => log(`${req.method} ${url.pathname}${url.search} ${status}`)
  try {
    if (url.pathname.startsWith('/media/')) {
      need(req.method === 'GET' || req.method === 'HEAD', 405, 'METHOD_NOT_ALLOWED', '不支持的请求方法')
      const sound = media(url.pathname)
      need(sound, 404, 'NOT_FOUND', '音频不存在')
      res.writeHead(200, { 'Content-Type': 'audio/wav', 'Content-Length': sound.length, 'Cache-Control': 'public, max-age=86400' })
      res.end(req.method === 'HEAD' ? undefined : sound)
      return done(200)
    }
    need(url.pathname.startsWith('/api/'), 404, 'NOT_FOUND', '接口不存在')
    const route = url.pathname.slice(4)
    const jar = cookies(req)
    let session = store.sessions.get(jar.SESSION)
    const ctx = { req, res, url, query: url.searchParams, body: {}, params: {}, user: null }
    ctx.setSession = userId => { if (session) store.sessions.delete(session.id); session = newSession(res, userId); return session }
    ctx.endSession = () => { dropSession(res, session); session = null }
    if (route === '/auth/csrf' && req.method === 'GET') {
      if (!session) session = newSession(res)
      send(res, 200, { token: session.csrf })
      return done(200)
    }
    if (req.method !== 'GET' && req.method !== 'HEAD') {
      const token = req.headers['x-csrf-token']
      need(token, 403, 'CSRF_MISSING', '安全令牌缺失，请刷新后重试')
      need(session && token === session.csrf, 403, 'CSRF_INVALID', '安全令牌已失效，请刷新后重试')
    }
    let found = null
    let methodMismatch = false
    for (const r of routes) {
      const m = r.re.exec(route)
      if (!m) continue
      if (r.method !== req.method) { methodMismatch = true; continue }
      found = r
      r.keys.forEach((k, i) => { ctx.params[k] = decodeURIComponent(m[i + 1]) })
      break
    }
    need(found || methodMismatch, 404, 'NOT_FOUND', '接口不存在')
    need(found, 405, 'METHOD_NOT_ALLOWED', '不支持的请求方法')
    if (found.auth) {
      ctx.user = session && store.users.get(session.userId)
      need(ctx.user && !ctx.user.closing, 401, 'UNAUTHORIZED', '请先登录')
    }
    const type = req.headers['content-type'] || ''
    if (type.startsWith('multipart/form-data')) ctx.files = multipart(req, body)
    else if (body.length) {
      try { ctx.body = JSON.parse(body.toString('utf8')) } catch { fail(400, 'BAD_JSON', '请求格式无效') }
      if (!ctx.body || typeof ctx.body !== 'object' || Array.isArray(ctx.body)) ctx.body = {}
    }
    const result = found.handler(ctx)
    if (result instanceof Raw) {
      const headers = { 'Content-Type': result.type, 'Content-Length': result.body.length }
      if (result.name) headers['Content-Disposition'] = `attachment; filename="${result.name}"; filename*=UTF-8''${encodeURIComponent(result.name)}`
      res.writeHead(200, headers)
      res.end(result.body)
    } else send(res, 200, result === undefined ? {} : result)
    done(200)
  } catch (e) {
    if (!(e instanceof Fail)) { log(`error ${e.stack}`); e = new Fail(500, 'SERVER_ERROR', '服务器内部错误') }
    if (!res.headersSent) send(res, e.status, { code: e.code, message: e.message })
    done(e.status)
  }
}

// ---------------------------------------------------------------- helpers of the domain
const str = (v, max = 10000) => (typeof v === 'string' ? v : v == null ? '' : String(v)).trim().slice(0, max)
const int = (v, d) => { const n = parseInt(v, 10); return Number.isFinite(n) ? n : d }

function hash(password, salt = crypto.randomBytes(16).toString('hex')) { return `${salt}:${crypto.scryptSync(password, salt, 32).toString('hex')}` }
function verify(password, stored) {
  const [salt, digest] = stored.split(':')
  return crypto.timingSafeEqual(Buffer.from(digest, 'hex'), crypto.scryptSync(String(password), salt, 32))
}
function passwordError(p) {
  if (typeof p !== 'string' || p.length < 8) return '密码至少8个字符'
  if (p.length > 128) return '密码不能超过128个字符'
  return null
}

function isMember(u) { return !!u.membership_until && Date.parse(u.membership_until) > now() }
function publicUser(u) {
  return {
    id: u.id, username: u.username, email: u.email, display_name: u.display_name, identity: u.identity, age_range: u.ageRange,
    member: isMember(u), membership_until: u.membership_until, renewal_reminder: u.renewal_reminder, auto_renew: u.auto_renew,
    mock_purchase_available: false, has_avatar: !!u.avatar, avatar_version: u.avatar ? u.avatar.version : 0, created_at: u.created_at
  }
}

function notify(u, title, body) { u.notices.push({ id: nextId('n'), title, body, created_at: iso(now()), read: false }) }

function newUser(fields) {
  const u = {
    id: nextId('u'), created_at: iso(now()), display_name: fields.username, avatar: null,
    membership_until: '', renewal_reminder: true, auto_renew: false, closing: false,
    settings: { dailyQuota: 20, reviewLimit: 100 },
    cards: new Map(),     // word id -> { wordId, bookId, stage, due, reps, lapses, last_rating, learned_at, reviewed_at }
    notes: new Map(),     // word id -> note text
    weak: new Map(),      // word id -> { added_at, source }
    mistakes: new Map(),  // word id -> { count, last_at, answer, kind }
    events: [],           // { type, wordId, rating, correct, at }
    rounds: new Map(),    // study round id -> { roundId, kind, book, words, rated: Map word id -> rating }
    quizzes: new Map(),   // quiz id -> { id, kind, pool, questions, answers, result }
    shown: new Map(),     // word id -> when a quiz last showed its answer
    results: [],          // finished quizzes' results
    adventure: { mistakes: new Map(), free: new Map(), scores: [] },
    listening: new Map(), // book id -> { roundId, words, position, heard: Set, rounds }
    notices: [], orders: [], feedback: [], files: [], backups: [], imports: null,
    generation: new Map(), // month -> count of charged file generations
    ...fields
  }
  store.users.set(u.id, u)
  return u
}
const findUser = name => [...store.users.values()].find(u => u.username.toLowerCase() === String(name).toLowerCase() || u.email.toLowerCase() === String(name).toLowerCase())

// ---------------------------------------------------------------- words and books
function visibleBook(u, id) {
  const b = store.books.get(id)
  need(b && (b.official || b.owner === u.id), 404, 'BOOK_NOT_FOUND', '词书不存在')
  return b
}
function ownBook(u, id) {
  const b = visibleBook(u, id)
  need(!b.official, 403, 'BOOK_READ_ONLY', '官方词书不可修改')
  return b
}
function books(u) { return [...store.books.values()].filter(b => b.official || b.owner === u.id) }
function bookOfWord(u, wordId) { return books(u).find(b => b.words.includes(wordId)) }
function wordJson(u, w, extra = {}) {
  const card = u.cards.get(w.id)
  return {
    id: w.id, word: w.word, pos: w.pos, meaning: w.meaning, meaning_zh: w.meaning, ipa_us: w.ipa_us, ipa_uk: w.ipa_uk,
    audio_us: w.audio_us, audio_uk: w.audio_uk, example_text: w.example_text, note: u.notes.get(w.id) || '',
    weak: u.weak.has(w.id), learned: !!card, stage: card ? card.stage : 0, due_at: card ? iso(card.due) : '', ...extra
  }
}
function privateCounts(u) {
  const own = books(u).filter(b => !b.official)
  return { books: own.length, words: own.reduce((n, b) => n + b.words.length, 0) }
}
function capacity(u) { return isMember(u) ? { books: BUSINESS.memberBooks, words: BUSINESS.memberWords } : { books: BUSINESS.freeBooks, words: BUSINESS.freeWords } }
function newToday(u) { const d = today(); return u.events.filter(e => e.type === 'learn' && e.at.startsWith(d)).length }
function dailyNewLimit(u) { return isMember(u) ? u.settings.dailyQuota : Math.min(u.settings.dailyQuota, BUSINESS.freeDailyNew) }
function bookJson(u, b) {
  const learned = b.words.filter(id => u.cards.has(id)).length
  return {
    id: b.id, name: b.name, description: b.description || '', private: !b.official, total: b.words.length, learned,
    can_new: learned < b.words.length && newToday(u) < dailyNewLimit(u)
  }
}
function addWord(u, book, fields) {
  const word = str(fields.word, 80)
  const meaning = str(fields.meaning || fields.meaning_zh, 500)
  need(/^[A-Za-z][A-Za-z' .-]*$/.test(word), 400, 'WORD_INVALID', '请输入有效的英文单词')
  need(meaning, 400, 'MEANING_REQUIRED', '请填写中文释义')
  need(!book.words.some(id => store.words.get(id).word.toLowerCase() === word.toLowerCase()), 409, 'WORD_DUPLICATE', `「${word}」已在词书中`)
  need(privateCounts(u).words < capacity(u).words, 400, 'CAPACITY_EXCEEDED', '私人词条已达上限')
  const slug = word.toLowerCase().replace(/[^a-z]/g, '')
  const w = {
    id: nextId('w'), word, pos: str(fields.pos, 40), meaning, ipa_us: str(fields.ipa_us, 80), ipa_uk: str(fields.ipa_uk, 80),
    audio_us: `/media/words/v1/${slug}_us.mp3`, audio_uk: `/media/words/v1/${slug}_uk.mp3`,
    example_text: str(fields.example_text ?? fields.example, 2000), owner: u.id
  }
  store.words.set(w.id, w)
  book.words.push(w.id)
  return w
}
function createBook(u, name) {
  name = str(name, 60)
  need(name, 400, 'NAME_REQUIRED', '请填写词书名称')
  need(privateCounts(u).books < capacity(u).books, 400, 'CAPACITY_EXCEEDED', `私人词书已达上限（${capacity(u).books}本）`)
  const b = { id: nextId('b'), name, description: '', official: false, owner: u.id, words: [], created_at: iso(now()) }
  store.books.set(b.id, b)
  return b
}
function removeWord(u, id) {
  const w = store.words.get(id)
  need(w && w.owner === u.id, 404, 'WORD_NOT_FOUND', '词条不存在或不可删除')
  for (const b of books(u)) b.words = b.words.filter(x => x !== id)
  store.words.delete(id)
  u.cards.delete(id); u.notes.delete(id); u.weak.delete(id); u.mistakes.delete(id)
}

// ---------------------------------------------------------------- learning: rounds, ratings, plan
const INTERVALS = [0, 1, 2, 4, 7, 15, 30]  // days by stage
function dueWords(u, bookId) {
  const t = now()
  return [...u.cards.values()].filter(c => c.due <= t && store.words.has(c.wordId) && (!bookId || visibleBook(u, bookId).words.includes(c.wordId))).sort((a, b) => a.due - b.due)
}
function reviewedToday(u) { const d = today(); return u.events.filter(e => e.type === 'review' && e.at.startsWith(d)).length }
function plan(u) {
  const due = dueWords(u).length
  return {
    dailyQuota: u.settings.dailyQuota, reviewLimit: u.settings.reviewLimit, newToday: newToday(u), reviewedToday: reviewedToday(u),
    reviewDue: due, newLeft: Math.max(0, dailyNewLimit(u) - newToday(u))
  }
}
// A round of up to 20 words; an empty round (total 0) carries a message saying why.
function studyRound(u, kind, bookId) {
  let ids = []
  let message = ''
  if (kind === 'new') {
    const left = dailyNewLimit(u) - newToday(u)
    if (!bookId) bookId = (books(u).map(b => bookJson(u, b)).find(b => b.can_new) || {}).id || ''
    if (left <= 0) message = '今日新词已学完，明天再来吧'
    else if (!bookId) message = '没有可学习新词的词书'
    else ids = visibleBook(u, bookId).words.filter(id => !u.cards.has(id)).slice(0, Math.min(left, BUSINESS.roundSize))
    if (!message && !ids.length) message = '这本词书已经全部学过了'
  } else if (kind === 'review') {
    const left = u.settings.reviewLimit - reviewedToday(u)
    if (left <= 0) message = '今日复习计划已完成'
    else ids = dueWords(u, bookId).slice(0, Math.min(left, BUSINESS.roundSize)).map(c => c.wordId)
    if (!message && !ids.length) message = '暂时没有需要复习的单词'
  } else if (kind === 'weak') {
    const scope = bookId ? visibleBook(u, bookId).words : null
    ids = [...u.weak.keys()].filter(id => store.words.has(id) && (!scope || scope.includes(id))).slice(0, BUSINESS.roundSize)
    if (!ids.length) message = '生词本是空的'
  } else fail(400, 'KIND_INVALID', '未知的学习类型')
  const round = { roundId: nextId('s'), kind, book: bookId || '', words: ids, rated: new Map(), started_at: now() }
  u.rounds.set(round.roundId, round)
  return { ...roundJson(u, round), message }
}
function roundJson(u, r) {
  return { roundId: r.roundId, kind: r.kind, book: r.book, total: r.words.length, done: r.rated.size, words: r.words.filter(id => store.words.has(id)).map(id => wordJson(u, store.words.get(id))) }
}
// A rating sent again (the app resends one whose reply it lost) is answered without counting twice;
// one for a word that no longer exists is dropped.
function rate(u, roundId, wordId, rating, mode) {
  need(['AGAIN', 'HARD', 'GOOD', 'EASY'].includes(rating), 400, 'RATING_INVALID', '评分无效')
  const w = store.words.get(wordId)
  const round = u.rounds.get(roundId)
  if (!w) return { applied: false, message: '单词已删除，评分未记录' }
  if (round && round.rated.has(wordId)) return { applied: false, word: wordJson(u, w), round: roundJson(u, round), plan: plan(u) }
  const t = now()
  let card = u.cards.get(wordId)
  const first = !card
  if (first) {
    const b = (round && round.book) || (bookOfWord(u, wordId) || {}).id || ''
    card = { wordId, bookId: b, stage: 0, due: t, reps: 0, lapses: 0, learned_at: iso(t) }
    u.cards.set(wordId, card)
  }
  if (rating === 'AGAIN') { card.stage = 0; card.lapses++; u.weak.set(wordId, u.weak.get(wordId) || { added_at: iso(t), source: 'study' }) }
  else card.stage = Math.min(INTERVALS.length - 1, card.stage + (rating === 'HARD' ? 0 : rating === 'GOOD' ? 1 : 2))
  card.reps++
  card.last_rating = rating
  card.reviewed_at = iso(t)
  card.due = t + Math.max(rating === 'AGAIN' ? 10 * 60000 : DAY / 2, INTERVALS[card.stage] * DAY)
  u.events.push({ type: first ? 'learn' : 'review', wordId, rating, mode: str(mode, 20), at: iso(t) })
  if (round && round.words.includes(wordId)) round.rated.set(wordId, rating)
  return { applied: true, word: wordJson(u, w), round: round ? roundJson(u, round) : null, plan: plan(u) }
}

function stats(u) {
  const days = []
  for (let i = 6; i >= 0; i--) {
    const d = new Date(now() - i * DAY).toISOString().slice(0, 10)
    const ev = u.events.filter(e => e.at.startsWith(d))
    days.push({ date: d, learned: ev.filter(e => e.type === 'learn').length, reviewed: ev.filter(e => e.type === 'review').length, quizzes: u.results.filter(r => r.finished_at.startsWith(d)).length })
  }
  const activeDays = new Set(u.events.map(e => e.at.slice(0, 10)))
  let streak = 0
  for (let t = now(); activeDays.has(new Date(t).toISOString().slice(0, 10)); t -= DAY) streak++
  const answers = u.results.reduce((a, r) => [a[0] + r.correct, a[1] + r.effective], [0, 0])
  return {
    learned: u.cards.size, mastered: [...u.cards.values()].filter(c => c.stage >= 5).length, due: dueWords(u).length,
    weak: u.weak.size, mistakes: u.mistakes.size, events: u.events.length, quizzes: u.results.length,
    accuracy: answers[1] ? Math.round(answers[0] * 100 / answers[1]) : 0, streak, active_days: activeDays.size, days
  }
}

function dashboard(u) {
  const used = u.generation.get(month()) || 0
  return {
    user: publicUser(u), plan: plan(u), stats: stats(u), books: books(u).map(b => bookJson(u, b)),
    notices: u.notices.filter(n => !n.read).slice().reverse(), unread: u.notices.filter(n => !n.read).length,
    business: BUSINESS, private_capacity: { ...capacity(u), used: privateCounts(u) },
    membership_offer: membershipOffer(u), free_generation_used: used
  }
}
function membershipOffer(u) {
  const start = isMember(u) ? Date.parse(u.membership_until) : now()
  return { giftGrant: {}, startsAt: iso(start), endsAt: iso(start + BUSINESS.membershipDays * DAY), priceCents: BUSINESS.priceCents, membershipDays: BUSINESS.membershipDays }
}

// ---------------------------------------------------------------- weak words and mistakes
function weakList(u) {
  const ids = [...new Set([...u.weak.keys(), ...u.mistakes.keys()])].filter(id => store.words.has(id))
  return ids.map(id => {
    const m = u.mistakes.get(id)
    const b = bookOfWord(u, id)
    return wordJson(u, store.words.get(id), {
      weak_added_at: (u.weak.get(id) || {}).added_at || '', source: u.weak.has(id) ? (u.weak.get(id).source) : 'mistake',
      mistakes: m ? m.count : 0, last_mistake_at: m ? m.last_at : '', last_answer: m ? m.answer : '',
      book_id: b ? b.id : '', book_name: b ? b.name : ''
    })
  })
}

// ---------------------------------------------------------------- quizzes
const QUIZ_SIZE = 10
const PAGE_SIZE = 20
function shuffle(list, seed = crypto.randomBytes(4).readUInt32LE()) {
  const a = list.slice()
  let s = seed >>> 0
  for (let i = a.length - 1; i > 0; i--) { s = (s * 1664525 + 1013904223) >>> 0; const j = s % (i + 1); [a[i], a[j]] = [a[j], a[i]] }
  return a
}
// body: { kind: unit|vocabulary|mistakes, roundId } for a new quiz, or { retryOf, wrongOnly } to redo one.
function makeQuiz(u, body) {
  let kind = ['unit', 'vocabulary', 'mistakes'].includes(body.kind) ? body.kind : 'unit'
  let pool
  if (body.retryOf) {
    const prev = u.quizzes.get(str(body.retryOf))
    need(prev && prev.result, 404, 'QUIZ_NOT_FOUND', '原测验不存在或尚未提交')
    kind = prev.kind
    pool = body.wrongOnly ? prev.result.wrong.map(w => w.wordId) : prev.pool
  } else if (kind === 'vocabulary') pool = [...store.words.values()].filter(w => !w.owner).map(w => w.id)
  else if (kind === 'mistakes') pool = [...u.mistakes.keys()]
  else if (body.roundId) {
    const round = u.rounds.get(str(body.roundId))
    need(round, 404, 'ROUND_NOT_FOUND', '学习轮次不存在')
    pool = round.words
  } else pool = [...u.cards.keys()]
  pool = pool.filter(id => store.words.has(id))
  need(pool.length, 400, 'NO_WORDS', kind === 'mistakes' ? '暂无错题' : body.wrongOnly ? '本次没有错题' : '请先学习一些单词再来测验')
  const ids = shuffle(pool).slice(0, QUIZ_SIZE)
  const all = [...store.words.values()]
  const types = ['meaning', 'listening', 'spelling']
  const questions = ids.map((id, i) => {
    const w = store.words.get(id)
    const type = kind === 'vocabulary' ? 'meaning' : types[i % 3]
    const q = { id: `q${i + 1}`, wordId: id, category: type, word: '', meaning: '', audio: '', options: [] }
    const others = shuffle(all.filter(x => x.id !== id && x.word.toLowerCase() !== w.word.toLowerCase())).slice(0, 3)
    if (type !== 'spelling') {
      const field = type === 'meaning' ? 'meaning' : 'word'
      Object.assign(q, type === 'meaning' ? { type: 'choice', label: '选择正确的释义', word: w.word } : { type: 'choice', label: '听音选择单词', audio: w.audio_us })
      const texts = shuffle([w, ...others]).map(x => x[field])
      q.options = texts.map((text, k) => ({ id: 'abcd'[k], text }))
      q.answer = 'abcd'[texts.indexOf(w[field])]
    } else {
      Object.assign(q, { type: 'spelling', label: '根据释义拼写单词', meaning: `${w.pos} ${w.meaning}`.trim(), answer: w.word })
    }
    return q
  })
  const quiz = { id: nextId('qz'), kind, pool, questions, answers: new Map(), started_at: now(), result: null }
  u.quizzes.set(quiz.id, quiz)
  return { id: quiz.id, kind, total: questions.length, questions: questions.map(({ answer, wordId, category, ...rest }) => rest) }
}
function openQuiz(u, id) {
  const q = u.quizzes.get(id)
  need(q, 404, 'QUIZ_NOT_FOUND', '测验不存在')
  return q
}
// An answer to a word whose answer a quiz showed in the last 30 minutes, while it is still a mistake,
// counts as assisted: it neither scores nor clears the mistake.
function answerQuiz(u, id, questionId, answer, skipped) {
  const q = openQuiz(u, id)
  need(!q.result, 409, 'QUIZ_FINISHED', '试卷已提交')
  const question = q.questions.find(x => x.id === questionId)
  need(question, 404, 'QUESTION_NOT_FOUND', '题目不存在')
  need(!skipped || question.audio, 400, 'SKIP_NOT_ALLOWED', '只有音频题可以跳过')
  const w = store.words.get(question.wordId) || { word: '', meaning: '' }
  const given = str(answer, 200)
  const correct = !skipped && (question.type === 'spelling' ? given.toLowerCase() === question.answer.toLowerCase() : given === question.answer)
  const shown = u.shown.get(question.wordId)
  const assisted = !skipped && q.kind !== 'vocabulary' && u.mistakes.has(question.wordId) && !!shown && now() - shown < 30 * 60000
  q.answers.set(questionId, { answer: given, skipped: !!skipped, assisted, correct })
  if (q.kind === 'vocabulary') return { questionId, skipped: !!skipped, saved: true }
  if (!skipped) u.shown.set(question.wordId, now())
  return { questionId, skipped: !!skipped, assisted, correct, word: w.word, meaning: w.meaning }
}
const LEVELS = [[90, '约 4000 词以上（高阶）'], [70, '约 3000 词（中高阶）'], [50, '约 2000 词（中阶）'], [30, '约 1200 词（初中阶）'], [0, '约 600 词（入门）']]
function finishQuiz(u, id) {
  const q = openQuiz(u, id)
  if (q.result) return q.result
  const t = now()
  const breakdown = {}
  const wrong = []
  const skipped = []
  let correct = 0
  let assisted = 0
  for (const question of q.questions) {
    const a = q.answers.get(question.id) || { answer: '', skipped: false, assisted: false, correct: false }
    const w = store.words.get(question.wordId) || { id: question.wordId, word: '', meaning: '' }
    if (a.skipped) { skipped.push({ id: question.id, word: w.word, label: question.label }); continue }
    u.events.push({ type: 'quiz', wordId: w.id, correct: a.correct && !a.assisted, at: iso(t) })
    const b = breakdown[question.category] || (breakdown[question.category] = { correct: 0, total: 0 })
    b.total++
    if (a.correct) b.correct++
    if (a.assisted) assisted++
    if (a.correct && !a.assisted) { correct++; if (q.kind === 'mistakes') u.mistakes.delete(w.id); continue }
    if (a.correct) continue
    const option = (question.options || []).find(o => o.id === a.answer)
    wrong.push({ id: question.id, label: question.label, word: w.word, meaning: w.meaning, answer: a.answer, answerText: option ? option.text : a.answer, wordId: w.id })
    if (q.kind !== 'vocabulary') {
      const m = u.mistakes.get(w.id) || { count: 0 }
      u.mistakes.set(w.id, { count: m.count + 1, last_at: iso(t), answer: option ? option.text : a.answer, kind: q.kind })
    }
  }
  const effective = q.questions.length - skipped.length - assisted
  const accuracy = effective ? Math.round(correct * 100 / effective) : 0
  const result = {
    id: q.id, kind: q.kind, accuracy, correct, effective, total: q.questions.length, seconds: Math.max(1, Math.round((t - q.started_at) / 1000)),
    assisted, breakdown, wrong, skipped, finished_at: iso(t)
  }
  if (q.kind === 'vocabulary') {
    result.level = skipped.length ? '本次有题目未完成，暂不评定水平' : LEVELS.find(([min]) => accuracy >= min)[1]
    result.disclaimer = '词汇量估算仅基于本次抽样，结果仅供参考。'
  }
  q.result = result
  u.results.push({ ...result, words: q.questions.map(x => x.wordId) })
  return result
}

// ---------------------------------------------------------------- adventure
function adventure(u) {
  const scope = [...new Set(u.results.filter(r => r.kind !== 'vocabulary').flatMap(r => r.words))].filter(id => store.words.has(id))
  const freeUsed = u.adventure.free.get(today()) || 0
  const limit = scope.length ? (isMember(u) ? 10 : 3) : 0
  const free = { completed: freeUsed, limit, reason: scope.length ? '' : '完成一次测验后开放自由挑战' }
  if (!scope.length) return { clean: {}, disabled_reason: '请先完成测验', free }
  const level = id => Math.min(5, u.events.filter(e => e.type === 'quiz' && e.wordId === id && e.correct).length)
  const boxes = {}
  let completed = 0
  for (let i = 0; i < 5; i++) {
    const ids = scope.filter((_, k) => k % 5 === i)
    const nodes = {}
    for (let l = 0; l < 5; l++) nodes[String(l)] = { complete: ids.every(id => level(id) > l) }
    const done = ids.filter(id => level(id) >= 5).length
    completed += done
    boxes[String(i)] = { completed: done, total: ids.length, nodes, words: ids.map(id => store.words.get(id).word) }
  }
  const unlocked = Object.values(boxes).every(b => b.nodes['0'].complete)
  return {
    clean: { completed, total: scope.length, eligible: scope.length, state: completed === scope.length ? 'cleared' : unlocked ? 'boss' : 'climbing', boxes, boss_unlocked: unlocked },
    disabled_reason: '', free
  }
}
// The boss asks each word of the scope back into its layer: "word,layer;word,layer;..." (layer 0-4).
function boss(u, text) {
  const state = adventure(u)
  need(state.clean.boss_unlocked, 400, 'BOSS_LOCKED', '完成每层的第一关后才能挑战归位练习')
  const placed = new Map()
  for (const item of str(text, 5000).split(/[;；\n]/)) {
    const [word, layer] = item.split(/[,，]/).map(s => (s || '').trim())
    if (word) placed.set(word.toLowerCase(), layer)
  }
  const mistakes = []
  let score = 0
  Object.entries(state.clean.boxes).forEach(([layer, box]) => box.words.forEach(word => {
    if (placed.get(word.toLowerCase()) === layer) { score++; return }
    const count = (u.adventure.mistakes.get(word) || 0) + 1
    u.adventure.mistakes.set(word, count)
    mistakes.push({ itemId: word, count })
  }))
  const result = { score, max: state.clean.total, mistakes, at: iso(now()) }
  u.adventure.scores.push(result)
  return result
}
function freeBoss(u, seed) {
  const state = adventure(u)
  need(state.free.limit > 0, 400, 'FREE_BOSS_LOCKED', state.free.reason)
  need(state.free.completed < state.free.limit, 400, 'FREE_BOSS_LIMIT', '今日自由挑战次数已用完')
  u.adventure.free.set(today(), state.free.completed + 1)
  const words = shuffle(Object.values(state.clean.boxes).flatMap(b => b.words), int(seed, 1)).slice(0, 5)
  return { ...adventure(u), challenge: { seed: int(seed, 1), words, prompt: words.map(w => `${w},?`).join(';') } }
}

// ---------------------------------------------------------------- listening
const LISTEN_ROUND = 10
function listenState(u, bookId) {
  const book = visibleBook(u, bookId)
  let s = u.listening.get(book.id)
  if (!s) { s = { roundId: '', words: [], position: '', heard: new Set(), done: new Set() }; u.listening.set(book.id, s) }
  return { book, s }
}
function newListenRound(u, bookId) {
  const { book, s } = listenState(u, bookId)
  s.words.forEach(id => { if (s.heard.has(id)) s.done.add(id) })
  let left = book.words.filter(id => !s.done.has(id))
  if (!left.length) { s.done.clear(); left = book.words.slice() }
  s.roundId = nextId('r')
  s.words = left.slice(0, LISTEN_ROUND)
  s.heard = new Set()
  s.position = s.words[0] || ''
  return listenJson(u, book, s)
}
function listenJson(u, book, s) {
  // Words of the book not heard yet in this pass, the round's own unheard words included: the
  // service counts it down by one for each word it marks heard.
  const remaining = book.words.filter(id => !s.done.has(id) && !s.heard.has(id)).length
  return {
    roundId: s.roundId, book: book.id, bookName: book.name, currentWord: s.position, remaining, total: book.words.length,
    words: s.words.filter(id => store.words.has(id)).map(id => wordJson(u, store.words.get(id), { heard: s.heard.has(id) }))
  }
}

// ---------------------------------------------------------------- files: TXT, PDF, XLSX, PNG
function exportWords(u, range, bookId) {
  if (range === 'weak') return [...u.weak.keys()].filter(id => store.words.has(id)).map(id => store.words.get(id))
  if (range === 'mistakes') return [...u.mistakes.keys()].filter(id => store.words.has(id)).map(id => store.words.get(id))
  return visibleBook(u, bookId).words.filter(id => store.words.has(id)).map(id => store.words.get(id))
}
const MODES = { list: '单词清单', bilingual: '中英对照默写卷', chinese: '纯中文默写卷', english: '纯英文自测卷', poster: '打卡海报' }
function paperLines(words, mode, title, phonetics = true) {
  const lines = [title, '']
  if (mode === 'list') words.forEach((w, i) => lines.push(`${i + 1}. ${w.word}  ${w.ipa_us && phonetics ? `/${w.ipa_us}/ ` : ''}${w.pos} ${w.meaning}`))
  else {
    words.forEach((w, i) => lines.push(mode === 'english' ? `${i + 1}. ${w.word}  ________` : mode === 'chinese' ? `${i + 1}. ${w.pos} ${w.meaning}  ________` : `${i + 1}. ${w.pos} ${w.meaning}  ________  (${w.word[0]}…)`))
    lines.push('', '答案')
    words.forEach((w, i) => lines.push(`${i + 1}. ${mode === 'english' ? `${w.pos} ${w.meaning}` : w.word}`))
  }
  return lines
}
// A minimal PDF by hand: A4 pages, Helvetica for ASCII runs and the standard Chinese font STSong-Light
// (UniGB-UCS2-H) for the rest.
function pdf(lines) {
  const perPage = 40
  const pages = []
  for (let i = 0; i < lines.length; i += perPage) pages.push(lines.slice(i, i + perPage))
  if (!pages.length) pages.push([''])
  const objects = []
  const add = s => { objects.push(s); return objects.length }
  const catalog = add('')
  const pagesId = add('')
  const font = add('<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [' + (objects.length + 2) + ' 0 R] >>')
  add('<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor ' + (objects.length + 2) + ' 0 R /DW 1000 /W [1 95 500] >>')
  add('<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>')
  const latin = add('<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>')
  const kids = []
  for (const page of pages) {
    const ops = ['BT', '16 TL', '50 800 Td']
    for (const line of page) {
      for (const run of line.match(/[\x20-\x7e]+|[^\x20-\x7e]+/g) || []) {
        if (/^[\x20-\x7e]/.test(run)) ops.push(`/F2 12 Tf (${run.replace(/[\\()]/g, c => '\\' + c)}) Tj`)
        else ops.push(`/F1 12 Tf <${[...run].map(ch => { const c = ch.codePointAt(0); return c > 0xffff ? '003F' : c.toString(16).padStart(4, '0') }).join('')}> Tj`)
      }
      ops.push('T*')
    }
    ops.push('ET')
    const stream = ops.join('\n')
    const content = add(`<< /Length ${Buffer.byteLength(stream)} >>\nstream\n${stream}\nendstream`)
    kids.push(add(`<< /Type /Page /Parent ${pagesId} 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 ${font} 0 R /F2 ${latin} 0 R >> >> /Contents ${content} 0 R >>`))
  }
  objects[catalog - 1] = `<< /Type /Catalog /Pages ${pagesId} 0 R >>`
  objects[pagesId - 1] = `<< /Type /Pages /Kids [${kids.map(k => `${k} 0 R`).join(' ')}] /Count ${kids.length} >>`
  let out = '%PDF-1.4\n%\xe2\xe3\xcf\xd3\n'
  const offsets = []
  objects.forEach((o, i) => { offsets.push(Buffer.byteLength(out, 'latin1')); out += `${i + 1} 0 obj\n${o}\nendobj\n` })
  const xref = Buffer.byteLength(out, 'latin1')
  out += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n` + offsets.map(o => `${String(o).padStart(10, '0')} 00000 n \n`).join('')
  out += `trailer\n<< /Size ${objects.length + 1} /Root ${catalog} 0 R >>\nstartxref\n${xref}\n%%EOF\n`
  return Buffer.from(out, 'latin1')
}
function xlsx(words) {
  const sheet = XLSX.utils.aoa_to_sheet([['word', 'pos', 'meaning', 'phonetic_us', 'phonetic_uk', 'example'], ...words.map(w => [w.word, w.pos, w.meaning, w.ipa_us, w.ipa_uk, w.example_text])])
  const book = XLSX.utils.book_new()
  XLSX.utils.book_append_sheet(book, sheet, 'words')
  return XLSX.write(book, { type: 'buffer', bookType: 'xlsx' })
}
const CRC = (() => { const t = []; for (let n = 0; n < 256; n++) { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; t.push(c >>> 0) } return t })()
function crc32(buf) { let c = 0xffffffff; for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0 }
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length)
  const td = Buffer.concat([Buffer.from(type, 'latin1'), data])
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td))
  return Buffer.concat([len, td, crc])
}
// Plain placeholder art for the check-in poster: a coloured card with one column per day of the last week
// (height from the words learned and reviewed that day) and a row of dots for the current streak.
function poster(days, streak) {
  const W = 540; const H = 960
  const raw = Buffer.alloc((W * 3 + 1) * H)
  const top = Math.max(1, ...days.map(d => d.learned + d.reviewed))
  for (let y = 0; y < H; y++) {
    const row = y * (W * 3 + 1)
    for (let x = 0; x < W; x++) {
      let r = 30 + Math.round(60 * y / H); let g = 110 + Math.round(40 * x / W); let b = 160
      const col = Math.floor((x - 45) / 65)
      const d = days[col]
      if (d && (x - 45) % 65 < 45 && y < 820 && y >= 820 - Math.round(500 * (d.learned + d.reviewed) / top)) { r = 250; g = 246; b = 232 }
      if (y >= 830 && y < 840 && d && (x - 45) % 65 < 45) { r = 250; g = 246; b = 232 }
      if (y >= 120 && y < 160 && x >= 45 && x < 45 + Math.min(7, streak) * 65 && (x - 45) % 65 < 40) { r = 255; g = 196; b = 64 }
      raw[row + 1 + x * 3] = r; raw[row + 2 + x * 3] = g; raw[row + 3 + x * 3] = b
    }
  }
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(W, 0); ihdr.writeUInt32BE(H, 4); ihdr[8] = 8; ihdr[9] = 2
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))])
}
const FORMATS = { PDF: ['application/pdf', 'pdf'], XLSX: ['application/vnd.openxmlformats-officedocument.spreadsheetml.sheet', 'xlsx'], TXT: ['text/plain;charset=UTF-8', 'txt'], PNG: ['image/png', 'png'] }
function renderFile(u, f) {
  if (f.format === 'PNG') { const st = stats(u); return poster(st.days, st.streak) }
  const words = exportWords(u, f.range, f.book).slice(Math.max(0, f.start - 1), Math.max(0, f.start - 1) + f.limit)
  need(words.length, 422, 'EXPORT_EMPTY', '所选范围没有可导出的单词')
  const title = `${f.title} · ${MODES[f.mode]}（${words.length}词）`
  if (f.format === 'XLSX') return xlsx(words)
  if (f.format === 'TXT') return Buffer.from(paperLines(words, f.mode, title).join('\r\n') + '\r\n', 'utf8')
  return pdf(paperLines(words, f.mode, title.replace(/·/g, '-'), false))
}
function generate(u, f) {
  try {
    f.data = renderFile(u, f)
    Object.assign(f, { status: 'SUCCEEDED', error_message: '', size: f.data.length })
  } catch (e) {
    if (!(e instanceof Fail)) throw e
    Object.assign(f, { status: 'FAILED', error_message: e.message, data: null })
  }
}
function fileJson(f) {
  const expired = Date.parse(f.expires_at) <= now()
  return {
    id: f.id, kind: MODES[f.mode], mode: f.mode, format: f.format, range: f.range, book: f.book, title: f.title, status: f.status,
    created_at: f.created_at, expires_at: f.expires_at, expired, error_message: f.error_message, size: f.size || 0,
    can_repair: f.status === 'FAILED' && !expired, repairs: f.repairs
  }
}
function createFile(u, body) {
  const range = ['book', 'weak', 'mistakes'].includes(body.range) ? body.range : 'book'
  const mode = MODES[body.mode] ? body.mode : 'list'
  const format = mode === 'poster' ? 'PNG' : mode === 'list' && ['PDF', 'XLSX', 'TXT'].includes(String(body.format).toUpperCase()) ? String(body.format).toUpperCase() : 'PDF'
  if (range === 'book' && mode !== 'poster') need(str(body.book), 400, 'BOOK_REQUIRED', '请选择词书')
  const book = range === 'book' && mode !== 'poster' ? visibleBook(u, str(body.book)) : null
  const charged = mode !== 'poster' && !isMember(u)
  const used = u.generation.get(month()) || 0
  if (charged) need(used < BUSINESS.freeMonthlyGeneration, 403, 'GENERATION_QUOTA', `免费每月${BUSINESS.freeMonthlyGeneration}次生成已用完，开通会员后不限次数`)
  const f = {
    id: nextId('f'), range, mode, format, book: book ? book.id : '', title: mode === 'poster' ? '学习打卡' : book ? book.name : range === 'weak' ? '生词本' : '错题',
    start: Math.max(1, int(body.start, 1)), limit: Math.min(10000, Math.max(1, int(body.limit, 10000))),
    created_at: iso(now()), expires_at: iso(now() + 30 * DAY), repairs: 0
  }
  generate(u, f)
  if (charged && f.status === 'SUCCEEDED') u.generation.set(month(), used + 1)
  u.files.unshift(f)
  return fileJson(f)
}
function download(u, id) {
  const f = u.files.find(x => x.id === id)
  need(f, 404, 'FILE_NOT_FOUND', '文件不存在')
  need(Date.parse(f.expires_at) > now(), 410, 'FILE_EXPIRED', '文件已过期')
  need(f.status === 'SUCCEEDED' && f.data, 409, 'FILE_NOT_READY', '文件生成失败，请先修复')
  const [type, ext] = FORMATS[f.format]
  return new Raw(f.data, type, `${f.mode === 'poster' ? 'poster' : f.mode}-${f.id}.${ext}`)
}

// ---------------------------------------------------------------- imports: TXT / CSV / Excel
function parseCsv(text) {
  const rows = []; let row = []; let cell = ''; let quoted = false
  for (let i = 0; i < text.length; i++) {
    const c = text[i]
    if (quoted) { if (c === '"') { if (text[i + 1] === '"') { cell += '"'; i++ } else quoted = false } else cell += c; continue }
    if (c === '"') quoted = true
    else if (c === ',') { row.push(cell); cell = '' }
    else if (c === '\n' || c === '\r') { if (c === '\r' && text[i + 1] === '\n') i++; row.push(cell); rows.push(row); row = []; cell = '' }
    else cell += c
  }
  if (cell || row.length) { row.push(cell); rows.push(row) }
  return rows
}
function importRows(name, data) {
  const ext = (path.extname(name) || '').toLowerCase()
  if (ext === '.xlsx' || ext === '.xls' || data.slice(0, 2).toString() === 'PK') {
    let book
    try { book = XLSX.read(data, { type: 'buffer' }) } catch { fail(400, 'IMPORT_UNREADABLE', '无法读取该Excel文件') }
    return XLSX.utils.sheet_to_json(book.Sheets[book.SheetNames[0]], { header: 1, defval: '', raw: false }).map(r => r.map(c => String(c)))
  }
  const text = data.toString('utf8').replace(/^\uFEFF/, '')
  if (ext === '.csv') return parseCsv(text)
  // A TXT line is "word<TAB>meaning", "word,meaning" or the English word (or phrase) followed by its meaning.
  return text.split(/\r?\n/).map(line => line.includes('\t') ? line.split('\t') : line.includes(',') ? parseCsv(line)[0] || [] : (/^\s*([A-Za-z][A-Za-z' .-]*[A-Za-z.])\s*[-–—:：]?\s*(.*)$/.exec(line) || [null, line]).slice(1))
}
function previewImport(u, file) {
  need(file && file.data && file.data.length, 400, 'FILE_REQUIRED', '请选择要导入的文件')
  let rows = importRows(file.filename || 'import.txt', file.data).filter(r => r.some(c => String(c || '').trim()))
  const header = (rows[0] || []).map(c => String(c).trim().toLowerCase())
  const col = { word: 0, meaning: 1, pos: -1, example: -1 }
  if (header.includes('word') || header.includes('单词')) {
    const find = (...names) => header.findIndex(h => names.includes(h))
    Object.assign(col, { word: find('word', '单词'), meaning: find('meaning', '释义', 'meaning_zh', '中文'), pos: find('pos', '词性'), example: find('example', '例句', 'example_text') })
    rows = rows.slice(1)
  }
  const seen = new Set()
  const issues = []
  const good = []
  let duplicates = 0
  let invalid = 0
  rows.forEach((r, i) => {
    const cell = k => (col[k] >= 0 ? String(r[col[k]] || '') : '').trim()
    const word = cell('word'); const meaning = cell('meaning')
    if (!/^[A-Za-z][A-Za-z' .-]*$/.test(word) || !meaning) { invalid++; if (issues.length < 20) issues.push(`第${i + 1}行：${!word ? '缺少单词' : !meaning ? '缺少释义' : '单词格式无效'}`); return }
    if (seen.has(word.toLowerCase())) { duplicates++; return }
    seen.add(word.toLowerCase())
    good.push({ word, meaning, meaning_zh: meaning, pos: cell('pos'), example_text: cell('example') })
  })
  const room = capacity(u).words - privateCounts(u).words
  if (good.length > room) issues.push(`私人词条容量不足：还可导入${room}词`)
  const canCommit = good.length > 0 && good.length <= room && privateCounts(u).books < capacity(u).books
  u.imports = { id: nextId('im'), filename: file.filename, rows: good, created_at: iso(now()) }
  return {
    id: u.imports.id, filename: file.filename, count: good.length, duplicateCount: duplicates, invalidCount: invalid, issues, rows: good, canCommit,
    message: good.length ? `识别到${good.length}个单词，确认后将创建私人词书。` : '没有识别到可导入的单词，请检查文件格式（单词,释义）。'
  }
}
function commitImport(u, id, name) {
  need(u.imports && u.imports.id === id && u.imports.rows.length, 404, 'IMPORT_NOT_FOUND', '导入预览已失效，请重新选择文件')
  const b = createBook(u, name)
  for (const row of u.imports.rows) addWord(u, b, row)
  u.imports = null
  return bookJson(u, b)
}

// ---------------------------------------------------------------- backups
function snapshot(u) {
  const own = books(u).filter(b => !b.official)
  return {
    books: own.map(b => ({ id: b.id, name: b.name, created_at: b.created_at, words: b.words.map(id => ({ ...store.words.get(id) })) })),
    cards: [...u.cards.values()].map(c => ({ ...c })), notes: [...u.notes], weak: [...u.weak], mistakes: [...u.mistakes],
    events: u.events.map(e => ({ ...e })), results: u.results.slice(), settings: { ...u.settings }
  }
}
function createBackup(u, auto = false) {
  const data = snapshot(u)
  const b = { id: nextId('bk'), created_at: iso(now()), auto, data }
  u.backups.unshift(b)
  return backupJson(u, b)
}
function backupJson(u, b) {
  const d = b.data
  return { id: b.id, created_at: b.created_at, auto: b.auto, books: d.books.length, words: d.books.reduce((n, x) => n + x.words.length, 0), learning: d.cards.length, events: d.events.length }
}
// A word comes back with its private book or is an official one; records of words removed before the
// backup ("retired") are not restored.
const restorable = (d, id) => (store.words.has(id) && !store.words.get(id).owner) || d.books.some(x => x.words.some(w => w.id === id))
function previewBackup(u, id) {
  const b = u.backups.find(x => x.id === id)
  need(b, 404, 'BACKUP_NOT_FOUND', '备份不存在')
  const d = b.data
  const retired = new Set(d.events.map(e => e.wordId).filter(id => !restorable(d, id))).size
  const fits = d.books.length <= capacity(u).books && d.books.reduce((n, x) => n + x.words.length, 0) <= capacity(u).words
  return { ...backupJson(u, b), backupId: b.id, retiredWords: retired, dailyQuota: d.settings.dailyQuota, reviewLimit: d.settings.reviewLimit, canRestore: fits, message: fits ? '' : '备份内容超出当前私人词书容量' }
}
function restoreBackup(u, id, daily, review) {
  const preview = previewBackup(u, id)
  need(preview.canRestore, 403, 'CAPACITY_EXCEEDED', preview.message)
  const d = u.backups.find(x => x.id === id).data
  createBackup(u, true)
  clearLearning(u, false)
  for (const b of d.books) {
    store.books.set(b.id, { id: b.id, name: b.name, description: '', official: false, owner: u.id, created_at: b.created_at, words: b.words.map(w => w.id) })
    for (const w of b.words) store.words.set(w.id, { ...w })
  }
  const ok = id => store.words.has(id)
  d.cards.filter(c => ok(c.wordId)).forEach(c => u.cards.set(c.wordId, { ...c }))
  d.notes.filter(([k]) => ok(k)).forEach(([k, v]) => u.notes.set(k, v))
  d.weak.filter(([k]) => ok(k)).forEach(([k, v]) => u.weak.set(k, v))
  d.mistakes.filter(([k]) => ok(k)).forEach(([k, v]) => u.mistakes.set(k, v))
  u.events = d.events.filter(e => ok(e.wordId)).map(e => ({ ...e }))
  u.results = d.results.slice()
  u.settings.dailyQuota = daily == null ? d.settings.dailyQuota : Math.min(200, Math.max(1, int(daily, 20)))
  u.settings.reviewLimit = review == null ? d.settings.reviewLimit : Math.min(1000, Math.max(1, int(review, 100)))
  return { restored: true, backup: preview, plan: plan(u) }
}
// Learning records, private books, generated files and backups go; account, membership, orders and the
// month's generation count stay.
function clearLearning(u, everything = true) {
  for (const b of books(u).filter(x => !x.official)) { b.words.forEach(id => store.words.delete(id)); store.books.delete(b.id) }
  u.cards.clear(); u.notes.clear(); u.weak.clear(); u.mistakes.clear(); u.events = []; u.results = []
  u.rounds.clear(); u.quizzes.clear(); u.shown.clear(); u.listening.clear(); u.imports = null
  u.adventure = { mistakes: new Map(), free: new Map(), scores: [] }
  if (everything) { u.files = []; u.backups = [] }
}

// ---------------------------------------------------------------- orders (billing answers unpaid)
function orderJson(o) { return { ...o } }
function createOrder(u, channel) {
  need(['wechat', 'alipay'].includes(channel), 400, 'CHANNEL_INVALID', '不支持的支付方式')
  need(BUSINESS.salesEnabled, 403, 'SALES_CLOSED', '会员购买暂未开放')
  const pending = u.orders.find(o => o.status === 'PENDING')
  need(!pending, 409, 'ORDER_PENDING', `已有待支付订单 ${pending && pending.id}，请先继续或取消`)
  const start = isMember(u) ? Date.parse(u.membership_until) : now()
  const o = {
    id: nextId('ord'), channel, amount_cents: BUSINESS.priceCents, status: 'PENDING', created_at: iso(now()),
    product_snapshot: { membershipDays: BUSINESS.membershipDays, memberBooks: BUSINESS.memberBooks, memberWords: BUSINESS.memberWords, priceCents: BUSINESS.priceCents },
    expected_start: iso(start), expected_end: iso(start + BUSINESS.membershipDays * DAY), granted_until: '', refund_status: '', refund_decision: '', refund_reason: ''
  }
  u.orders.unshift(o)
  return orderJson(o)
}
function order(u, id) { const o = u.orders.find(x => x.id === id); need(o, 404, 'ORDER_NOT_FOUND', '订单不存在'); return o }
function payOrder(u, id) {
  const o = order(u, id)
  need(o.status === 'PENDING', 409, 'ORDER_NOT_PENDING', '订单不是待支付状态')
  fail(402, 'PAYMENT_UNAVAILABLE', '支付服务不可用，订单保持未支付')
}
function cancelOrder(u, id) {
  const o = order(u, id)
  need(o.status === 'PENDING', 409, 'ORDER_NOT_PENDING', '只能取消待支付订单')
  Object.assign(o, { status: 'CANCELLED', cancelled_at: iso(now()) })
  return orderJson(o)
}
function refundOrder(u, id, reason) {
  const o = order(u, id)
  reason = str(reason, 500)
  need(reason, 400, 'REASON_REQUIRED', '请填写退款原因')
  need(o.status === 'PAID' && !['registration', 'builtin_gift'].includes(o.channel), 400, 'REFUND_NOT_ALLOWED', '该订单不支持退款')
  need(!o.refund_status, 400, 'REFUND_EXISTS', '已提交过退款申请')
  Object.assign(o, { refund_status: 'REQUESTED', refund_reason: reason, refund_requested_at: iso(now()) })
  return orderJson(o)
}
function membershipHistory(u) {
  return {
    items: u.orders.filter(o => o.status === 'PAID').map(o => ({ id: o.id, source: 'PURCHASE', reason: '购买会员', seconds: o.product_snapshot.membershipDays * 86400, starts_at: o.granted_from, ends_at: o.granted_until })),
    membership_until: u.membership_until
  }
}

// ---------------------------------------------------------------- account closure
const CLOSURE_STEPS = ['orders', 'data', 'account']
const STEP_NAMES = { orders: '登录会话与未完成订单', data: '学习数据、文件与备份', account: '账号资料' }
function closureJson(job) {
  return { status: job.status, step: job.step, steps: CLOSURE_STEPS.map((s, i) => ({ name: STEP_NAMES[s], done: i < job.step })), message: job.message, retries: job.retries, created_at: job.created_at, updated_at: job.updated_at }
}
// Each status read moves the cleanup one step on. A pending order has to be closed with the payment
// channel, which is unavailable here, so the first run fails at that step; a retry closes it locally.
function advanceClosure(job) {
  if (job.status === 'COMPLETED' || job.status === 'FAILED') return
  const u = store.users.get(job.userId)
  const step = CLOSURE_STEPS[job.step]
  job.status = 'RUNNING'
  job.updated_at = iso(now())
  if (step === 'orders') {
    revokeSessions(u.id)
    const open = u.orders.filter(o => o.status === 'PENDING')
    if (open.length && !job.retries) { job.status = 'FAILED'; job.message = `${open.length}笔待支付订单未能在支付渠道关闭，清理暂未完成`; return }
    open.forEach(o => Object.assign(o, { status: 'CANCELLED', cancelled_at: iso(now()) }))
  }
  if (step === 'data') { clearLearning(u, true); u.avatar = null }
  if (step === 'account') {
    for (const [t, r] of store.resets) if (r.userId === u.id) store.resets.delete(t)
    store.users.delete(u.id)
  }
  job.step++
  job.message = `已清理：${STEP_NAMES[step]}`
  if (job.step >= CLOSURE_STEPS.length) { job.status = 'COMPLETED'; job.message = '注销已完成，相关数据已清理' }
}

// ---------------------------------------------------------------- audio placeholders
const soundCache = new Map()
function wav(freq, ms) {
  const rate = 16000; const n = Math.round(rate * ms / 1000)
  const buf = Buffer.alloc(44 + n * 2)
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + n * 2, 4); buf.write('WAVE', 8); buf.write('fmt ', 12)
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22); buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28)
  buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34); buf.write('data', 36); buf.writeUInt32LE(n * 2, 40)
  for (let i = 0; i < n; i++) {
    const fade = Math.min(1, i / 400, (n - i) / 400)
    buf.writeInt16LE(Math.round(Math.sin(2 * Math.PI * freq * i / rate) * 9000 * fade), 44 + i * 2)
  }
  return buf
}
// /media/alphabet/v1/<a-z>_<us|uk>.mp3 and /media/words/v1/<word>_<us|uk>.mp3: a short tone whose pitch is
// computed from the letter or word (a placeholder sound in WAV form, whatever the extension says).
function media(pathname) {
  const letter = /^\/media\/alphabet\/v1\/([a-z])_(us|uk)\.mp3$/.exec(pathname)
  const word = /^\/media\/words\/v1\/([a-z]+)_(us|uk)\.mp3$/.exec(pathname)
  if (!letter && !word) return null
  if (word && ![...store.words.values()].some(w => w.audio_us === pathname || w.audio_uk === pathname)) return null
  if (!soundCache.has(pathname)) {
    const key = (letter || word)[1]
    const base = letter ? 440 + (key.charCodeAt(0) - 97) * 20 : 300 + [...key].reduce((s, c) => s + c.charCodeAt(0), 0) % 400
    soundCache.set(pathname, wav(base * ((letter || word)[2] === 'uk' ? 1.06 : 1), letter ? 250 : 600))
  }
  return soundCache.get(pathname)
}

// ================================================================ the paths
// ---- auth
on('GET', '/auth/options', () => ({ directions: DIRECTIONS, ageRanges: AGE_RANGES, termsVersion: TERMS_VERSION, privacyVersion: PRIVACY_VERSION }), { auth: false })

on('POST', '/auth/register', ctx => {
  const b = ctx.body
  const username = str(b.username, 100); const email = str(b.email, 200).toLowerCase()
  need(/^[A-Za-z0-9_]{3,40}$/.test(username), 400, 'USERNAME_INVALID', '账号为3–40位字母、数字或下划线')
  need(/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email), 400, 'EMAIL_INVALID', '请输入有效的邮箱地址')
  const pe = passwordError(b.password); need(!pe, 400, 'PASSWORD_WEAK', pe)
  need(DIRECTIONS.some(d => d.id === b.identity), 400, 'IDENTITY_INVALID', '请选择一项学习方向')
  need(AGE_RANGES.some(a => a.id === b.ageRange), 400, 'AGE_INVALID', '请选择年龄段')
  need(lowerAge(b.ageRange) >= 14, 403, 'AGE_RESTRICTED', '未满14周岁暂不能注册')
  need(b.accepted === true, 400, 'CONSENT_REQUIRED', '请阅读并同意用户协议和隐私政策')
  need(b.termsVersion === TERMS_VERSION && b.privacyVersion === PRIVACY_VERSION, 409, 'TERMS_OUTDATED', '协议已更新，请重新阅读并同意')
  need(![...store.users.values()].some(u => u.username.toLowerCase() === username.toLowerCase()), 409, 'USERNAME_TAKEN', '该账号已被注册')
  need(![...store.users.values()].some(u => u.email === email), 409, 'EMAIL_TAKEN', '该邮箱已被注册')
  const u = newUser({
    username, email, password: hash(b.password), identity: b.identity, ageRange: b.ageRange,
    consent: { terms_version: b.termsVersion, privacy_version: b.privacyVersion, age_range: b.ageRange, identity: b.identity, accepted_at: iso(now()) }
  })
  notify(u, '欢迎加入', `${username}，你的账号已创建。每天${u.settings.dailyQuota}个新词，从今天开始。`)
  ctx.setSession(u.id)
  return publicUser(u)
}, { auth: false })

on('POST', '/auth/login', ctx => {
  const u = findUser(str(ctx.body.username, 200))
  const ok = u && verify(str(ctx.body.password, 200) ? ctx.body.password : '', u.password)
  need(ok, 401, 'BAD_CREDENTIALS', '账号或密码错误')
  need(!u.closing, 403, 'ACCOUNT_CLOSING', '该账号已申请注销')
  ctx.setSession(u.id)
  return publicUser(u)
}, { auth: false })

on('POST', '/auth/logout', ctx => { ctx.endSession(); return {} }, { auth: false })

on('POST', '/auth/forgot', ctx => {
  const email = str(ctx.body.email, 200).toLowerCase()
  need(/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email), 400, 'EMAIL_INVALID', '请输入有效的邮箱地址')
  const u = [...store.users.values()].find(x => x.email === email && !x.closing)
  if (u) {
    const token = crypto.randomBytes(16).toString('hex')
    store.resets.set(token, { userId: u.id, expires: now() + 30 * 60000 })
    mail(email, `reset token ${token}`)
  }
  return { message: '如果该邮箱已注册，重置邮件已发送，请在30分钟内使用邮件中的令牌。' }
}, { auth: false })

on('POST', '/auth/reset', ctx => {
  const token = str(ctx.body.token, 500).replace(/^.*[?&]token=([^&]+).*$/, '$1')
  const r = store.resets.get(token)
  need(r && r.expires > now() && store.users.has(r.userId), 400, 'RESET_TOKEN_INVALID', '重置令牌无效或已过期')
  const pe = passwordError(ctx.body.password); need(!pe, 400, 'PASSWORD_WEAK', pe)
  const u = store.users.get(r.userId)
  u.password = hash(ctx.body.password)
  store.resets.delete(token)
  revokeSessions(u.id)
  return { message: '密码已重置' }
}, { auth: false })

on('POST', '/auth/close-account', ctx => {
  const u = ctx.user
  need(verify(str(ctx.body.password, 200) ? ctx.body.password : '', u.password), 400, 'PASSWORD_WRONG', '密码不正确')
  const ticket = str(ctx.body.ticket, 200)
  need(/^[A-Za-z0-9-]{32,128}$/.test(ticket) && !store.closures.has(ticket), 400, 'TICKET_INVALID', '注销凭据无效')
  const job = { ticket, userId: u.id, status: 'PENDING', step: 0, message: '注销申请已提交，正在清理账号数据', retries: 0, created_at: iso(now()), updated_at: iso(now()) }
  store.closures.set(ticket, job)
  u.closing = true
  ctx.endSession()
  return closureJson(job)
})

on('GET', '/auth/closure-status', ctx => {
  const job = store.closures.get(str(ctx.req.headers['x-closure-ticket'], 200))
  need(job, 404, 'CLOSURE_NOT_FOUND', '未找到注销申请')
  advanceClosure(job)
  return closureJson(job)
}, { auth: false })

on('POST', '/auth/closure-retry', ctx => {
  const job = store.closures.get(str(ctx.body.ticket, 200))
  need(job, 404, 'CLOSURE_NOT_FOUND', '未找到注销申请')
  need(job.status === 'FAILED', 409, 'CLOSURE_NOT_FAILED', '注销清理未失败，无需重试')
  Object.assign(job, { status: 'RUNNING', retries: job.retries + 1, message: '已重新提交清理', updated_at: iso(now()) })
  return closureJson(job)
}, { auth: false })

// ---- profile and settings
on('GET', '/profile/registration-consent', ctx => ({ record: ctx.user.consent }))
on('POST', '/profile/password', ctx => {
  const u = ctx.user
  need(verify(str(ctx.body.oldPassword, 200) ? ctx.body.oldPassword : '', u.password), 400, 'PASSWORD_WRONG', '原密码不正确')
  const pe = passwordError(ctx.body.newPassword); need(!pe, 400, 'PASSWORD_WEAK', pe)
  need(ctx.body.newPassword !== ctx.body.oldPassword, 400, 'PASSWORD_SAME', '新密码不能与原密码相同')
  u.password = hash(ctx.body.newPassword)
  revokeSessions(u.id)
  ctx.endSession()
  return { message: '密码已修改' }
})
on('PUT', '/profile', ctx => {
  const name = str(ctx.body.displayName, 100)
  need(name && name.length <= 30, 400, 'NAME_INVALID', '显示名称为1–30个字符')
  ctx.user.display_name = name
  return publicUser(ctx.user)
})
on('POST', '/profile/avatar', ctx => {
  const file = (ctx.files || {}).file
  need(file && file.data.length, 400, 'FILE_REQUIRED', '请选择头像图片')
  const png = file.data.slice(0, 8).equals(Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]))
  const jpeg = file.data[0] === 0xff && file.data[1] === 0xd8
  need(png || jpeg, 415, 'AVATAR_TYPE', '头像仅支持PNG或JPEG图片')
  need(file.data.length <= 2 * 1024 * 1024, 413, 'AVATAR_TOO_LARGE', '头像图片不能超过2MB')
  ctx.user.avatar = { data: file.data, type: png ? 'image/png' : 'image/jpeg', version: (ctx.user.avatar ? ctx.user.avatar.version : 0) + 1 }
  return publicUser(ctx.user)
})
on('GET', '/profile/avatar', ctx => {
  need(ctx.user.avatar, 404, 'AVATAR_NOT_FOUND', '尚未上传头像')
  return new Raw(ctx.user.avatar.data, ctx.user.avatar.type)
})
on('PUT', '/profile/settings', ctx => {
  const { dailyQuota, reviewLimit } = ctx.body
  if (dailyQuota != null) { need(Number.isInteger(dailyQuota) && dailyQuota >= 1 && dailyQuota <= 200, 400, 'QUOTA_INVALID', '每日新词为1–200个'); ctx.user.settings.dailyQuota = dailyQuota }
  if (reviewLimit != null) { need(Number.isInteger(reviewLimit) && reviewLimit >= 1 && reviewLimit <= 1000, 400, 'REVIEW_INVALID', '每日复习为1–1000个'); ctx.user.settings.reviewLimit = reviewLimit }
  return { plan: plan(ctx.user) }
})
on('PUT', '/profile/reminder', ctx => {
  const { renewal_reminder: reminder, auto_renew: autoRenew } = ctx.body
  if (autoRenew === true) need(BUSINESS.mockAutoRenewEnabled, 403, 'AUTO_RENEW_UNAVAILABLE', '自动续费暂未开放')
  if (typeof reminder === 'boolean') ctx.user.renewal_reminder = reminder
  if (typeof autoRenew === 'boolean') ctx.user.auto_renew = autoRenew
  return publicUser(ctx.user)
})
on('POST', '/profile/reset-learning', ctx => {
  need(ctx.body.confirmation === 'RESET', 400, 'CONFIRMATION_REQUIRED', '请输入RESET确认')
  clearLearning(ctx.user, true)
  return { plan: plan(ctx.user) }
})
on('POST', '/profile/notices/:id/read', ctx => {
  const n = ctx.user.notices.find(x => x.id === ctx.params.id)
  need(n, 404, 'NOTICE_NOT_FOUND', '消息不存在')
  n.read = true
  n.read_at = iso(now())
  return { id: n.id, read: true }
})

// ---- dashboard, books and words
on('GET', '/dashboard', ctx => dashboard(ctx.user))
on('POST', '/books', ctx => bookJson(ctx.user, createBook(ctx.user, ctx.body.name)))
on('GET', '/books/:id/words', ctx => {
  const u = ctx.user
  const b = visibleBook(u, ctx.params.id)
  const q = str(ctx.query.get('q'), 100).toLowerCase()
  const matched = b.words.map(id => store.words.get(id)).filter(w => w && (!q || w.word.toLowerCase().includes(q) || w.meaning.includes(q)))
  const pages = Math.max(1, Math.ceil(matched.length / PAGE_SIZE))
  const page = Math.min(pages, Math.max(1, int(ctx.query.get('page'), 1)))
  return { ...bookJson(u, b), query: q, matched: matched.length, page, pages, pageSize: PAGE_SIZE, words: matched.slice((page - 1) * PAGE_SIZE, page * PAGE_SIZE).map(w => wordJson(u, w)) }
})
on('POST', '/books/:id/words', ctx => wordJson(ctx.user, addWord(ctx.user, ownBook(ctx.user, ctx.params.id), ctx.body)))
on('PUT', '/books/:id/words/:word', ctx => {
  const b = ownBook(ctx.user, ctx.params.id)
  need(b.words.includes(ctx.params.word), 404, 'WORD_NOT_FOUND', '词条不存在')
  const w = store.words.get(ctx.params.word)
  const word = str(ctx.body.word, 80); const meaning = str(ctx.body.meaning || ctx.body.meaning_zh, 500)
  need(/^[A-Za-z][A-Za-z' .-]*$/.test(word), 400, 'WORD_INVALID', '请输入有效的英文单词')
  need(meaning, 400, 'MEANING_REQUIRED', '请填写中文释义')
  need(!b.words.some(id => id !== w.id && store.words.get(id).word.toLowerCase() === word.toLowerCase()), 409, 'WORD_DUPLICATE', `「${word}」已在词书中`)
  const slug = word.toLowerCase().replace(/[^a-z]/g, '')
  Object.assign(w, { word, meaning, pos: str(ctx.body.pos, 40), example_text: str(ctx.body.example_text, 2000), audio_us: `/media/words/v1/${slug}_us.mp3`, audio_uk: `/media/words/v1/${slug}_uk.mp3` })
  return wordJson(ctx.user, w)
})
on('DELETE', '/books/:id/words/:word', ctx => {
  const b = ownBook(ctx.user, ctx.params.id)
  need(b.words.includes(ctx.params.word), 404, 'WORD_NOT_FOUND', '词条不存在')
  removeWord(ctx.user, ctx.params.word)
  return { deleted: ctx.params.word }
})

// ---- weak words and mistakes
on('GET', '/weak', ctx => weakList(ctx.user))
on('POST', '/weak', ctx => {
  const id = str(ctx.body.wordId)
  need(store.words.has(id) && bookOfWord(ctx.user, id), 404, 'WORD_NOT_FOUND', '单词不存在')
  if (!ctx.user.weak.has(id)) ctx.user.weak.set(id, { added_at: iso(now()), source: 'manual' })
  return wordJson(ctx.user, store.words.get(id))
})
on('DELETE', '/weak/:id', ctx => {
  need(ctx.user.weak.delete(ctx.params.id), 404, 'WORD_NOT_FOUND', '该词不在生词本中')
  return { removed: ctx.params.id }
})

// ---- study
on('POST', '/study/rounds', ctx => studyRound(ctx.user, str(ctx.body.kind), str(ctx.body.book)))
on('POST', '/study/ratings', ctx => rate(ctx.user, str(ctx.body.roundId), str(ctx.body.wordId), ctx.body.rating, ctx.body.mode))
on('PUT', '/study/notes/:id', ctx => {
  need(store.words.has(ctx.params.id) && bookOfWord(ctx.user, ctx.params.id), 404, 'WORD_NOT_FOUND', '单词不存在')
  const note = str(ctx.body.note, 1000)
  if (note) ctx.user.notes.set(ctx.params.id, note)
  else ctx.user.notes.delete(ctx.params.id)
  return { wordId: ctx.params.id, note }
})

// ---- quizzes and adventure
on('POST', '/quizzes', ctx => makeQuiz(ctx.user, ctx.body))
on('POST', '/quizzes/:id/answers', ctx => answerQuiz(ctx.user, ctx.params.id, str(ctx.body.questionId), ctx.body.answer, ctx.body.skipped === true))
on('POST', '/quizzes/:id/results', ctx => finishQuiz(ctx.user, ctx.params.id))
on('GET', '/adventure', ctx => adventure(ctx.user))
on('POST', '/adventure/boss', ctx => boss(ctx.user, ctx.body.answer))
on('POST', '/adventure/free', ctx => freeBoss(ctx.user, ctx.body.seed))

// ---- listening
on('GET', '/listening/round', ctx => {
  const { book, s } = listenState(ctx.user, str(ctx.query.get('book')))
  return s.roundId ? listenJson(ctx.user, book, s) : newListenRound(ctx.user, book.id)
})
on('POST', '/listening/round', ctx => newListenRound(ctx.user, str(ctx.body.book)))
on('PUT', '/listening/progress', ctx => {
  const { book, s } = listenState(ctx.user, str(ctx.body.book))
  need(str(ctx.body.roundId) === s.roundId, 409, 'ROUND_STALE', '播放轮次已更新，请刷新')
  const wordId = str(ctx.body.wordId); const completed = ctx.body.completedWordId == null ? '' : str(ctx.body.completedWordId)
  need(!wordId || s.words.includes(wordId), 400, 'WORD_NOT_IN_ROUND', '单词不在本轮中')
  need(!completed || s.words.includes(completed), 400, 'WORD_NOT_IN_ROUND', '单词不在本轮中')
  if (wordId) s.position = wordId
  if (completed && !s.heard.has(completed)) { s.heard.add(completed); ctx.user.events.push({ type: 'listen', wordId: completed, at: iso(now()) }) }
  return listenJson(ctx.user, book, s)
})

// ---- feedback
on('GET', '/feedback', ctx => ctx.user.feedback.slice().reverse())
on('POST', '/feedback', ctx => {
  const message = str(ctx.body.message, 3001)
  need(message, 400, 'MESSAGE_REQUIRED', '请填写反馈内容')
  need(message.length <= 3000, 400, 'MESSAGE_TOO_LONG', '反馈内容不能超过3000字')
  const type = (/^【([^】]+)】/.exec(message) || [null, '使用问题'])[1]
  const item = { id: nextId('fb'), type, message, created_at: iso(now()), reply: '', replied_at: '' }
  // The stand-in has no support staff: an automatic acknowledgement is the reply.
  item.reply = `已收到你的「${type}」反馈（编号 ${item.id}），我们会在3个工作日内处理。`
  item.replied_at = item.created_at
  ctx.user.feedback.push(item)
  notify(ctx.user, '反馈已回复', `你的反馈 ${item.id} 有了新的回复。`)
  return item
})

// ---- membership orders (billing: they stay unpaid)
on('GET', '/orders', ctx => ctx.user.orders.map(orderJson))
on('POST', '/orders', ctx => createOrder(ctx.user, str(ctx.body.channel)))
on('GET', '/orders/membership-history', ctx => membershipHistory(ctx.user))
on('POST', '/orders/:id/pay', ctx => payOrder(ctx.user, ctx.params.id))
on('POST', '/orders/:id/cancel', ctx => cancelOrder(ctx.user, ctx.params.id))
on('POST', '/orders/:id/refund', ctx => refundOrder(ctx.user, ctx.params.id, ctx.body.reason))

// ---- imports, exports, backups
on('POST', '/imports', ctx => previewImport(ctx.user, (ctx.files || {}).file))
on('POST', '/imports/commit', ctx => commitImport(ctx.user, str(ctx.body.importId), ctx.body.name))
on('GET', '/exports', ctx => ctx.user.files.map(fileJson))
on('POST', '/exports', ctx => createFile(ctx.user, ctx.body))
on('POST', '/exports/:id/repair', ctx => {
  const f = ctx.user.files.find(x => x.id === ctx.params.id)
  need(f, 404, 'FILE_NOT_FOUND', '文件不存在')
  need(fileJson(f).can_repair, 409, 'REPAIR_NOT_NEEDED', '该文件无需修复')
  f.repairs++
  generate(ctx.user, f)
  return fileJson(f)
})
on('GET', '/exports/:id/download', ctx => download(ctx.user, ctx.params.id))
on('GET', '/backups', ctx => ctx.user.backups.map(b => backupJson(ctx.user, b)))
on('POST', '/backups', ctx => createBackup(ctx.user))
on('GET', '/backups/:id/preview', ctx => previewBackup(ctx.user, ctx.params.id))
on('POST', '/backups/:id/restore', ctx => restoreBackup(ctx.user, ctx.params.id, ctx.body.dailyQuota, ctx.body.reviewLimit))

// ---- server start
const server = https.createServer({ pfx: fs.readFileSync(args.pfx || path.join(__dirname, '../../target/tls/server.p12')), passphrase: args.passphrase || 'changeit' }, (req, res) => {
  handle(req, res).catch(e => { log(`error ${e.stack}`); if (!res.headersSent) send(res, 500, { code: 'SERVER_ERROR', message: '服务器内部错误' }) })
})
server.listen(int(args.port, 0), '127.0.0.1', () => process.stdout.write(`listening ${server.address().port}\n`))
store.server = server
