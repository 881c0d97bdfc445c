package unnamed

// A mutable flag shared with a listener
class Holder {
    var element = false
}
