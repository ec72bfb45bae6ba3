-- Config of the XMPP server for the chat: Debian's prosody, the real server, on this machine.
-- stubs/start runs it with `prosody --config stubs/prosody.cfg.lua`; data and pid go to target/.
admins = { }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "lastactivity", "offline", "ping", "presence", "message", "iq", "posix" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
run_as_root = true
data_path = "../target/stubs/prosody"
pidfile = "prosody.pid"
log = { info = "*console" }

VirtualHost "chat.server.example"
