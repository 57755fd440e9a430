// Stand-in for the native tunnel core (packets between the TUN fd and the config's server):
// it only keeps what it runs with.
package tunnel

object TunnelCore {
    var fd = -1
        private set
    var config: String? = null
        private set

    fun start(fd: Int, config: String) {
        this.fd = fd
        this.config = config
    }

    fun stop() {
        fd = -1
        config = null
    }
}
