-- Prosody module written for this project (part of the local XMPP stand-in). The app logs in with
-- the SASL user name "vk<id>@<host>", which stock prosody refuses; accounts are named "vk<id>".
-- Before mod_saslauth handles <auth/>, give the session's SASL handler a nodeprep that strips a
-- trailing "@<this host>" (the SCRAM proof still matches: it covers the name as the client sent it).
local nodeprep = require "util.encodings".stringprep.nodeprep;
local get_sasl_handler = require "core.usermanager".get_sasl_handler;
local suffix = "@" .. module.host;

module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function(event)
	local session = event.origin;
	if session.type ~= "c2s_unauthed" then return; end
	-- As mod_saslauth does: a new <auth/> starts a new negotiation.
	if session.sasl_handler and session.sasl_handler.selected then
		session.sasl_handler = nil;
	end
	if not session.sasl_handler then
		session.sasl_handler = get_sasl_handler(module.host, session);
	end
	session.sasl_handler.profile.nodeprep = function(username)
		if username:sub(-#suffix) == suffix then
			username = username:sub(1, -#suffix - 1);
		end
		return nodeprep(username);
	end;
end, 10);
