// Test-only preload for the server stand-in (node -r this stubs/server/server.js ...): billing answers unpaid in
// the stand-in itself, so only this file, among the tests, can mark an order paid. Commands come on stdin:
//   pay <username>   the user's pending order becomes PAID and grants its membership days
'use strict'
require('readline').createInterface({ input: process.stdin }).on('line', line => {
  const [command, name] = line.trim().split(/\s+/)
  const user = [...globalThis.standIn.users.values()].find(u => u.username === name)
  if (command === 'pay' && user) {
    const order = user.orders.find(o => o.status === 'PENDING')
    const from = Date.now()
    user.membership_until = new Date(from + 30 * 86400000).toISOString()
    Object.assign(order, { status: 'PAID', granted_from: new Date(from).toISOString(), granted_until: user.membership_until })
  }
  process.stdout.write(`done ${line}\n`)
})
