/*
 * Stand-in for the OpenID Connect sign-in server (stubs/server). Any realm:
 * GET .../protocol/openid-connect/auth signs in the account named by login_hint (else the first)
 * and redirects to smart-storage://token#state=..&session_state=..&code=..;
 * POST .../protocol/openid-connect/token takes grant_type=authorization_code with a code issued
 * here (once) or grant_type=refresh_token with a live refresh token issued here (rotated).
 */
package standin.server;

import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class SignIn extends Dispatcher {
    private final StandIns st;

    SignIn(StandIns st) {
        this.st = st;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        synchronized (st) {
            String path = request.getRequestUrl().encodedPath();
            Map<String, String> form = Json.form(request);
            // Unlike a real OpenID Connect server, no credentials are asked and client_id and
            // redirect_uri are ignored.
            if (path.endsWith("/protocol/openid-connect/auth")) {
                StandIns.Account account = null;
                for (StandIns.Account a : st.accounts.values()) {
                    if (account == null || a.phone.equals(form.get("login_hint"))) {
                        account = a;
                    }
                }
                if (account == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setResponseCode(302).setHeader("Location", "smart-storage://token#state="
                        + form.get("state") + "&session_state=" + Json.random(8) + "&code=" + st.issueCode(account));
            }
            if (!path.endsWith("/protocol/openid-connect/token") || !"POST".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(404);
            }
            // No client authentication is checked, and an unknown grant_type gets invalid_grant
            // rather than the standard unsupported_grant_type.
            String uid = null;
            if ("authorization_code".equals(form.get("grant_type"))) {
                uid = st.codes.remove(String.valueOf(form.get("code")));
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                StandIns.Grant grant = st.refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                uid = grant == null || grant.expires <= Json.now() ? null : grant.uid;
            }
            StandIns.Account account = uid == null ? null : st.accounts.get(uid);
            if (account == null) {
                return Json.reply(400, Json.obj("error", "invalid_grant", "error_description", "Code or token not valid"));
            }
            return Json.reply(200, st.issueTokens(account));
        }
    }
}
