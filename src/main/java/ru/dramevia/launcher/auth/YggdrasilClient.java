/*
 * Talks to a Yggdrasil-style login server: each public call builds a small JSON body, posts it
 * through HttpFetcher under the root URI and turns the reply into a Session, a boolean or a typed
 * AuthException. Calls that return tokens go through postForJson, which accepts only a 200 with a
 * JSON object body, and then through toSession, which checks the clientToken and picks the game
 * profile. Calls that only need a status (validate, invalidate, signout) check the status code
 * themselves. Every rejected response goes to error, which reads the body to choose an exception
 * kind. Transport failures go through fromFailure. The instance holds only the fetcher and the
 * root, so calls share no state and can come in any order.
 */
package ru.dramevia.launcher.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import ru.dramevia.launcher.net.HttpFailure;
import ru.dramevia.launcher.net.HttpFetcher;

/**
 * Authenticates against a Yggdrasil-compatible server with JSON requests.
 *
 * <p>Every response body is bounded and parsed defensively; platform {@code errorMessage} is used
 * only locally to classify a failure, and a platform {@code error} name reaches the caller only
 * sanitized. Passwords and tokens are never placed in exception text.
 */
public final class YggdrasilClient {
	// Bounded token/profile response ceiling.
	private static final long MAX_BODY = 64L * 1024L;
	/**
	 * Size cap for the metadata document fetched from the root URI, four times the token-response
	 * cap.
	 */
	private static final long MAX_META = 256L * 1024L;
	/**
	 * Total time limit passed to every POST; the metadata GET in metadataBytes does not use it.
	 */
	private static final Duration TOTAL = Duration.ofSeconds(30);

	// Which operation a 403 belongs to. Login gives the "wrong password" message;
	// token (refresh/validate/invalidate) gives "session expired".
	private enum Op {LOGIN, TOKEN}

	private final HttpFetcher http;
	private final URI root;

	public YggdrasilClient(final HttpFetcher http, final URI root) {
		this.http = http;
		this.root = root;
	}

	private URI endpoint(final String path) {
		// Trailing slashes are stripped so that a root ending in "api//" joined with
		// "/authserver/refresh" gives a single slash between the parts.
		final String base = root.toString().replaceAll("/+$", "");
		return URI.create(base + path);
	}

	/**
	 * Logs in by login and password. Fails when the platform returns neither a
	 * {@code selectedProfile} nor exactly one available profile.
	 */
	public Session authenticate(final String login, final char[] password, final String clientToken) throws AuthException {
		final JsonObject body = new JsonObject();
		body.addProperty("username", login);
		body.addProperty("password", new String(password));
		body.addProperty("clientToken", clientToken);
		// The user object is not requested, because toSession reads only the tokens and the
		// profiles.
		body.addProperty("requestUser", false);
		// Op.LOGIN makes a plain 403 mean wrong credentials; passing null as the previous session
		// makes a missing profile an error rather than a kept one.
		final JsonObject response = postForJson("/authserver/authenticate", body, Op.LOGIN);
		return toSession(response, clientToken, null);
	}

	/** {@code validate}: true on 204 or 200; false on 403 (invalid/expired); anything else is an error. */
	public boolean validate(final Session session) throws AuthException {
		final JsonObject body = new JsonObject();
		body.addProperty("accessToken", session.accessToken());
		body.addProperty("clientToken", session.clientToken());
		// The try-with-resources block closes the response on every branch; the body is read only
		// on the error path.
		try (final HttpFetcher.Opened r = post("/authserver/validate", body)) {
			if (r.status() == 204 || r.status() == 200) {
				return true;
			}
			if (r.status() == 403) {
				return false;
			}
			// Any other status is classified normally, so a 503 becomes SERVER_UNAVAILABLE and a
			// 429 becomes RATE_LIMITED.
			throw error(r, Op.TOKEN);
		}
	}

	/**
	 * Refreshes the session; when no profile is returned the existing one is kept.
	 * A 403 during refresh maps to an invalid session rather than to wrong credentials.
	 */
	public Session refresh(final Session session) throws AuthException {
		final JsonObject body = new JsonObject();
		body.addProperty("accessToken", session.accessToken());
		body.addProperty("clientToken", session.clientToken());
		body.addProperty("requestUser", false);
		final JsonObject response = postForJson("/authserver/refresh", body, Op.TOKEN);
		// The old clientToken becomes the value the response must echo, and the old session is
		// passed so that its profile is either kept or must match.
		return toSession(response, session.clientToken(), session);
	}

	/** {@code invalidate}: token pair; success 204 (200 accepted). */
	public void invalidate(final Session session) throws AuthException {
		final JsonObject body = new JsonObject();
		body.addProperty("accessToken", session.accessToken());
		body.addProperty("clientToken", session.clientToken());
		try (final HttpFetcher.Opened r = post("/authserver/invalidate", body)) {
			// Op.TOKEN is used here, so a plain 403 reports an expired session rather than a wrong
			// password.
			if (r.status() != 204 && r.status() != 200) {
				throw error(r, Op.TOKEN);
			}
		}
	}

	/** {@code signout} by login + password (all sessions). */
	public void signout(final String login, final char[] password) throws AuthException {
		final JsonObject body = new JsonObject();
		body.addProperty("username", login);
		body.addProperty("password", new String(password));
		try (final HttpFetcher.Opened r = post("/authserver/signout", body)) {
			if (r.status() != 204 && r.status() != 200) {
				// Signout sends the password, so a plain 403 is reported as wrong credentials.
				throw error(r, Op.LOGIN);
			}
		}
	}

	/** Yggdrasil metadata from the root URI (bounded, checked to be a JSON object). */
	public byte[] metadataBytes() throws AuthException {
		try {
			final byte[] bytes = http.getBytes(root, MAX_META);
			// Sanity check: the metadata must be a JSON object.
			try {
				final JsonElement el = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
				if (!el.isJsonObject()) {
					throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Метаданные API входа - не JSON-объект");
				}
			} catch (final JsonParseException e) {
				throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Метаданные API входа - не JSON");
			}
			// The raw bytes are returned, not the parsed tree, so the caller gets the body exactly
			// as served.
			return bytes;
		} catch (final HttpFailure e) {
			throw fromFailure(e);
		}
	}

	private HttpFetcher.Opened post(final String path, final JsonObject body) throws AuthException {
		try {
			// The returned Opened is owned by the caller, and every caller here closes it with
			// try-with-resources.
			return http.postJson(endpoint(path), body.toString(), TOTAL);
		} catch (final HttpFailure e) {
			throw fromFailure(e);
		}
	}

	/** Posts JSON and returns a parsed 200 response body; any non-200 becomes typed error. */
	private JsonObject postForJson(final String path, final JsonObject body, final Op op) throws AuthException {
		try (final HttpFetcher.Opened r = post(path, body)) {
			// The status is checked before the body is read, so error bodies are read only by
			// error(). A 201 or 204 is also rejected here.
			if (r.status() != 200) {
				throw error(r, op);
			}
			// IOException from this bounded read and JsonParseException from the parse are caught
			// below and become NETWORK and BAD_RESPONSE.
			final byte[] bytes = r.readBounded(MAX_BODY);
			final JsonElement el = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (!el.isJsonObject()) {
				throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Ответ платформы не похож на ответ Yggdrasil");
			}
			return el.getAsJsonObject();
		} catch (final HttpFailure e) {
			throw fromFailure(e);
		} catch (final JsonParseException e) {
			throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Ответ платформы не разобран как JSON");
		} catch (final IOException e) {
			throw new AuthException(AuthException.Kind.NETWORK, "Сбой сети при чтении ответа платформы", null, e);
		}
	}

	/**
	 * Converts a {@code 200} body into a {@link Session}. Without {@code selectedProfile} the only
	 * available profile is used, if there is exactly one. For refresh the profile must match the
	 * previous session, otherwise the response is rejected.
	 */
	static Session toSession(final JsonObject response, final String clientToken, final Session previous) throws AuthException {
		try {
			final String access = text(response, "accessToken");
			// An absent or JSON-null clientToken falls back to the token that was sent. Only an
			// explicitly different string reaches the mismatch check.
			final String returnedClient = response.has("clientToken") && !response.get("clientToken").isJsonNull()
				? text(response, "clientToken") : clientToken;
			if (!returnedClient.equals(clientToken)) {
				throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Платформа вернула другой clientToken");
			}
			// Present-but-null selectedProfile: no game profile — treat as missing, try available.
			JsonObject profile = null;
			// selectedProfile wins when it is an object. availableProfiles is used only if it
			// holds exactly one object, so a list of two leaves profile null.
			if (response.has("selectedProfile") && response.get("selectedProfile").isJsonObject()) {
				profile = response.getAsJsonObject("selectedProfile");
			} else if (response.has("availableProfiles") && response.get("availableProfiles").isJsonArray()) {
				final JsonArray list = response.getAsJsonArray("availableProfiles");
				if (list.size() == 1 && list.get(0).isJsonObject()) {
					profile = list.get(0).getAsJsonObject();
				}
			}
			if (profile == null) {
				if (previous != null) {
					// refresh without a newly selected profile: keep the existing one, update token.
					return previous.withAccessToken(access);
				}
				throw new AuthException(AuthException.Kind.BAD_RESPONSE, "У аккаунта нет игрового профиля (платформа не вернула selectedProfile)");
			}
			// text throws IllegalArgumentException when id or name is missing or is not a string.
			// The catch below turns that into BAD_RESPONSE.
			final Session result = new Session(access, clientToken, text(profile, "id"), text(profile, "name"));
			// Require the same username/UUID as the previous account binding during refresh.
			if (previous != null && (!previous.uuid().equals(result.uuid()) || !previous.name().equals(result.name()))) {
				throw new AuthException(AuthException.Kind.BAD_RESPONSE,
					"При обновлении сессии платформа вернула другой профиль, чем был при входе. Войдите заново.");
			}
			return result;
		} catch (final IllegalArgumentException e) {
			// The appended message names only the missing key, never a token value.
			throw new AuthException(AuthException.Kind.BAD_RESPONSE, "Платформа вернула неверные данные сессии: " + e.getMessage());
		}
	}

	static String text(final JsonObject o, final String key) {
		final JsonElement e = o.get(key);
		// Only JSON strings are accepted: a numeric id or an array is rejected even though
		// getAsString could convert some of these.
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
			throw new IllegalArgumentException("нет поля " + key);
		}
		return e.getAsString();
	}

	// ---- error classification ----

	/** Classifies a failed response by its status and the platform's {@code error}/{@code errorMessage}. */
	private AuthException error(final HttpFetcher.Opened r, final Op op) {
		final int status = r.status();
		// Retry-After is read before the body, so it is still kept when the body is unreadable.
		final Integer retryAfter = r.retryAfterSeconds();
		String errorName = "";
		String errorMessage = "";
		// The body is parsed only on a best-effort basis; on any failure both fields stay empty
		// and classification falls back on the status.
		try {
			final byte[] bytes = r.readBounded(MAX_BODY);
			final JsonElement el = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (el.isJsonObject()) {
				final JsonObject o = el.getAsJsonObject();
				errorName = str(o, "error");
				errorMessage = str(o, "errorMessage");
			}
		} catch (final IOException | JsonParseException | IllegalStateException ignored) {
			// body unreadable/absent — fall back on the status alone
		}
		// Lowercasing uses Locale.ROOT so the substring matches do not depend on the user's
		// locale. errorMessage chooses a kind but never appears in the exception text.
		final String lower = errorMessage.toLowerCase(Locale.ROOT);
		return switch (status) {
			case 429 -> new AuthException(AuthException.Kind.RATE_LIMITED,
				"Слишком много попыток" + (retryAfter == null ? ". Подождите немного и повторите." : ". Повторите через " + waitText(retryAfter) + "."), retryAfter, null);
			case 400, 413, 415 -> new AuthException(AuthException.Kind.BAD_REQUEST,
				"Платформа отвергла запрос (HTTP " + status + "). Возможно, лаунчер устарел.");
			// Checks run in order: blocked, then verification, then the operation. A message
			// containing both "blocked" and "verify" therefore yields ACCOUNT_BLOCKED.
			case 403 -> lower.contains("blocked")
				? new AuthException(AuthException.Kind.ACCOUNT_BLOCKED, "Аккаунт заблокирован. Обратитесь к администрации.")
				: (lower.contains("not verified") || lower.contains("verify")
					? new AuthException(AuthException.Kind.EMAIL_NOT_VERIFIED, "Почта не подтверждена. Подтвердите её на сайте и войдите снова.")
					: (op == Op.LOGIN
						? new AuthException(AuthException.Kind.INVALID_CREDENTIALS, "Неверный ник/почта или пароль.")
						: new AuthException(AuthException.Kind.INVALID_TOKEN, "Сессия недействительна или просрочена. Войдите заново.")));
			// 5xx statuses carry retryAfter. Statuses not matched above, such as 401 or 404,
			// become BAD_RESPONSE with only the sanitized error name.
			default -> status >= 500
				? new AuthException(AuthException.Kind.SERVER_UNAVAILABLE, "Сервер входа временно недоступен (HTTP " + status + "). Попробуйте позже.", retryAfter, null)
				: new AuthException(AuthException.Kind.BAD_RESPONSE, "Неожиданный ответ платформы (HTTP " + status + (errorName.isEmpty() ? "" : ", " + safe(errorName)) + ")");
		};
	}

	// Below two minutes show seconds; from two minutes up show rounded-up minutes.
	private static String waitText(final int seconds) {
		// Examples: 90 gives "90 с"; 120 gives (120+59)/60 = 2 minutes; 121 gives 180/60 = 3
		// minutes.
		return seconds >= 120 ? ((seconds + 59) / 60) + " мин." : seconds + " с";
	}

	private static String str(final JsonObject o, final String key) {
		final JsonElement e = o.get(key);
		// Objects, arrays and JSON null give an empty string. A numeric primitive comes back as
		// its text.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	/** Sanitizes a platform-provided name (length-capped, ASCII-safe). */
	private static String safe(final String s) {
		// The string is cut to 40 characters first, so the result is never longer than 40. For
		// example "Bad error!" becomes "Bad?error?".
		final String cut = s.length() > 40 ? s.substring(0, 40) : s;
		return cut.replaceAll("[^A-Za-z0-9_.-]", "?");
	}

	private static AuthException fromFailure(final HttpFailure e) {
		// A status of -1 maps to BAD_REQUEST and 0 maps to NETWORK. 429 is tested before the 5xx
		// range, and any other status, such as 404, falls through to BAD_RESPONSE with the failure
		// kept as the cause.
		if (e.status() == -1) {
			return new AuthException(AuthException.Kind.BAD_REQUEST, e.getMessage());
		}
		if (e.status() == 0) {
			return new AuthException(AuthException.Kind.NETWORK, "Нет связи с сервером входа: " + e.getMessage(), null, e);
		}
		if (e.status() == 429) {
			return new AuthException(AuthException.Kind.RATE_LIMITED, "Слишком много запросов. Повторите позже.", e.retryAfterSeconds(), e);
		}
		if (e.status() >= 500) {
			return new AuthException(AuthException.Kind.SERVER_UNAVAILABLE, "Сервер входа временно недоступен (HTTP " + e.status() + ").", e.retryAfterSeconds(), e);
		}
		return new AuthException(AuthException.Kind.BAD_RESPONSE, e.getMessage(), null, e);
	}
}
