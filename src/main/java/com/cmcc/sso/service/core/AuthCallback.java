/*
 * Handles the server's reply to an authentication attempt made by BusinessThread. On a 103000
 * reply it stores the passId and the user's aliases through AuthUtils, computes a login token and
 * hands it to the thread. On failure it steps through a fixed chain of channels, gba then wap then
 * datasms then mannal, using tryNextAuthType. Each retry restarts the handshake with the same
 * sourceId, isSipApp and requested user name. The callback and the thread share
 * businessThread.bundle, the ready flag and the "validate" counter in SpStore.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.ResultListener;
import com.cmcc.sso.util.SpStore;

final class AuthCallback implements ResultListener {

    private BusinessThread businessThread;
    private String sourceId;
    private String isSipApp;
    private String requestedUsername;
    private String authType;

    public AuthCallback(BusinessThread bt, String sourceId, String isSipApp, String username, String authType){
        this.businessThread = bt;
        this.sourceId = sourceId;
        this.isSipApp = isSipApp;
        this.requestedUsername = username;
        this.authType = authType;
    }

	/** Falls back to the next enabled authentication type, or reports the error. */
	private void tryNextAuthType(String auth, int errCode) {
		// Each candidate goes through matchLoginChannel. A result of "disabled" moves on to the
		// next candidate, and the first other result restarts the handshake and returns.
		String nextMethod;
		if ("gba".equals(auth)) {
			// ready flips on every gba failure. For example, if ready was true and errCode is
			// 103128, it becomes false and gba is tried once more. The next gba failure flips it
			// back to true and moves on to wap.
			businessThread.ready = !businessThread.ready;
			AuthUtils.enableGba(businessThread.context);
			if (!businessThread.ready && 103128 == errCode) {
				nextMethod = businessThread.matchLoginChannel("gba");
			} else {
				nextMethod = businessThread.matchLoginChannel("wap");
				businessThread.ready = true;
			}
			if (!"disabled".equals(nextMethod)) {
				businessThread.handleShake(this.sourceId, this.isSipApp,
						this.requestedUsername, nextMethod);
				return;
			}
			nextMethod = businessThread.matchLoginChannel("mannal");
			if (!"disabled".equals(nextMethod)) {
				businessThread.handleShake(this.sourceId, this.isSipApp,
						this.requestedUsername, nextMethod);
				return;
			}
		} else if ("wap".equals(auth)) {
			nextMethod = businessThread.matchLoginChannel("datasms");
			if (!"disabled".equals(nextMethod)) {
				businessThread.handleShake(this.sourceId, this.isSipApp,
						this.requestedUsername, nextMethod);
				return;
			}
			nextMethod = businessThread.matchLoginChannel("mannal");
			if (!"disabled".equals(nextMethod)) {
				businessThread.handleShake(this.sourceId, this.isSipApp,
						this.requestedUsername, nextMethod);
				return;
			}
		} else if ("datasms".equals(auth)) {
			nextMethod = businessThread.matchLoginChannel("mannal");
			if (!"disabled".equals(nextMethod)) {
				businessThread.handleShake(this.sourceId, this.isSipApp,
						this.requestedUsername, nextMethod);
				return;
			}
		} else if ("mannal".equals(auth)) {
			// Manual login has no further fallback, so its error goes through returnManualResult
			// rather than sendResult.
			businessThread.returnManualResult(errCode);
			return;
		}
		// Reached when every remaining channel is disabled, or when auth matches none of the four
		// names (null included).
		businessThread.sendResult(errCode, null, 0L);
	}

    @Override
	public final void onResult(Bundle result) {
		int resultCode = result.getInt("resultCode");
		String isSipApp = businessThread.bundle.getString("issipapp");
		if (103000 == resultCode) {
			String username = result.getString("username");
			String msisdn = result.getString("msisdn");
			String email = result.getString("email");
			// When no type was requested, the type reported by the server decides the fallback and
			// the master flag.
			if (TextUtils.isEmpty(authType)) {
				authType = result.getString("authntype");
			}
			if (TextUtils.isEmpty(username)) {
				// A success without a user name is handled as failure 102223 and falls back like
				// any other error.
				this.tryNextAuthType(authType, 102223);
			} else {
				String passId = result.getString("passid");
				long sqn = result.getLong("sqn");
				// The new passId is stored before the user name check, so it is kept even when the
				// name does not match.
				AuthUtils.updatePassId(businessThread.context, passId);
				// A requested user name that does not belong to the returned passId switches
				// to manual login if allowed, and otherwise reports 102210.
				if (!(TextUtils.isEmpty(this.requestedUsername) || AuthUtils
						.matchesPassId(businessThread.context, this.requestedUsername, passId))) {
					if (businessThread.bundle.getString("logintype")
							.indexOf("mannal") != -1) {
						if ("2".equals(isSipApp)) {
							businessThread.startManualLogin(null);
						} else {
							businessThread.startManualLogin(AuthUtils
									.getUsername(businessThread.context));
						}
					} else {
						businessThread.sendResult(102210, null, 0L);
					}
				} else {
					String password = "";
					// Only an issipapp value of "2" passes the server's password on. Every other
					// caller gets an empty string.
					if ("2".equals(isSipApp)) {
						password = result.getString("password");
					}
					// The server's sqn is incremented before it is stored and used for the token,
					// so a reply carrying 41 records and signs with 42.
					sqn++;
					// The phone's own channels (not manual) give the master account.
					boolean isMaster = AuthUtils.isNotManual(authType);
					int simno = -1;
					// Example: on a dual-SIM device a requested simno of 2 is kept. On a
					// single-SIM device the same request gives 0.
					int requestedSimNo = businessThread.bundle.getInt("simno");
					if (isMaster) {
						boolean isDoubleSim = businessThread.bundle.getBoolean("isDoubleSim");
						// A slot is kept only on a dual-SIM device with simno 1 or 2; otherwise it
						// is 0. Manual logins keep -1.
						simno = (!isDoubleSim || requestedSimNo != 1 && requestedSimNo != 2) ? 0 : requestedSimNo;
					}

					// msisdn and email are stored as extra names for the same passId only when
					// they are present, not the literal "null", and different from username.
					// username is always stored last and becomes the last used name.
					if (!TextUtils.isEmpty(msisdn)
							&& !"null".equalsIgnoreCase(msisdn)
							&& !msisdn.equals(username)) {
						AuthUtils.updateUserInfo(businessThread.context, msisdn, passId,
								isMaster, simno, authType);
						AuthUtils.storeKsLifetime(businessThread.context, msisdn, sqn);
					}
					if (!TextUtils.isEmpty(email)
							&& !"null".equalsIgnoreCase(email)
							&& !email.equals(username)) {
						AuthUtils
								.updateUserInfo(businessThread.context, email, passId, isMaster, simno,
										authType);
						AuthUtils.storeKsLifetime(businessThread.context, email, sqn);
					}
					AuthUtils.updateUserInfo(businessThread.context, username, passId,
							isMaster, simno, authType);
					AuthUtils.setLastUsername(businessThread.context, username);
					AuthUtils.storeKsLifetime(businessThread.context, username, sqn);

					// The token is computed only after every name has been stored with the new
					// sqn.
					String token = KeyHandlerNative.computeToken(
							businessThread.context, username, this.sourceId, sqn);
					// An empty token from KeyHandlerNative.computeToken is reported as 102299.
					if (TextUtils.isEmpty(token)) {
						businessThread.sendResult(102299, null, 0L);
					} else {
						businessThread.sendLoginToken(username, password, passId, token, simno);
						// A successful token resets the "validate" counter that failed commands 5
						// and 6 increase.
						SpStore.putLong(businessThread.context, "validate", 0L);
					}
				}
			}
		} else {
			int commandId = businessThread.bundle.getInt("commandid");
			// 103200 restores the passId of the requested user name and retries the same command.
			if (resultCode == 103200) {
				AuthUtils.updatePassId(businessThread.context, AuthUtils.findPassId(businessThread.context, requestedUsername));
				// The same command is dispatched again, now with the restored passId.
				businessThread.dispatchCommand(commandId);
			} else {
				// Only commands 5 and 6 count failures; a stored count of 2 becomes 3.
				if (5 == commandId || 6 == commandId) {
					long validCount = SpStore.getLong(businessThread.context, "validate", 0L);
					SpStore.putLong(businessThread.context, "validate", validCount + 1L);
				}
				// 102101 is reported at once, without trying any other channel.
				if (102101 == resultCode) {
					businessThread.sendResult(resultCode, null, 0L);
				} else {
					this.tryNextAuthType(authType, resultCode);
				}
			}
		}
	}
}
