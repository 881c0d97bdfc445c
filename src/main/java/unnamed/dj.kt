package unnamed

// One E2EE tier: a is its size limit in bytes, b its name
class dj(val a: Int, val b: String)
