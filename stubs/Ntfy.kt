package stubs

/**
 * Stand-in for the ntfy push service (ntfy.sh) the battery alerts are published to.
 */
class Ntfy : StubServer() {
    init {
    }
}
