// Test-only preload for the server stand-in (node -r this stubs/server/server.js ...): billing answers unpaid in
// the stand-in itself, so only this file, among the tests, can mark an order paid. Commands come on stdin:
//   pay <username>   the user's pending order becomes PAID and grants the period it was ordered for
'use strict'
require('readline').createInterface({ input: process.stdin }).on('line', line => {
  const [command, name] = line.trim().split(/\s+/)
  const user = [...globalThis.standIn.users.values()].find(u => u.username === name)
  const order = user && user.orders.find(o => o.status === 'PENDING')
  if (command === 'pay' && order) {
    Object.assign(order, { status: 'PAID', granted_from: order.expected_start, granted_until: order.expected_end })
    user.membership_until = order.expected_end
  }
  process.stdout.write(`done ${line}\n`)
})
