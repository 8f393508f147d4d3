-- Prosody config for local runs of this project (a stand-in for the app's XMPP server, written for
-- this project). A template: services.sh writes target/standin/prosody.cfg.lua from it, filling in
-- the two placeholders: RUN_DIR (the run's folder for data, pid and log) and MODULE_DIR (this folder).

run_as_root = true
pidfile = "@RUN_DIR@/prosody.pid"
data_path = "@RUN_DIR@/prosody-data"
certificates = "@RUN_DIR@/prosody-data"
log = { info = "@RUN_DIR@/prosody.log"; error = "@RUN_DIR@/prosody.err" }
plugin_paths = { "@MODULE_DIR@" }

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
-- Images go as message bodies: allow stanzas far above the 256 KiB default.
c2s_stanza_size_limit = 16 * 1024 * 1024

authentication = "internal_hashed"
allow_registration = true

-- No "tls" (Smack then stays on plain TCP) and no "limits" (its rate limit slows big bodies).
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "register", "sasl_strip_host" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
