/*
 * Runs single sign-on commands one at a time on a worker thread. Each queued packet carries a
 * Bundle and a reply callback, and the bundle's "commandid" picks the work: app signature checks,
 * token retrieval (stored key, password, SMS code or data SMS), account cleanup, user-management
 * requests, and SIM reporting, texting or dialing. run() copies each packet's bundle and callbacks
 * into instance fields, so every proc method, and every request callback built around this thread,
 * reads and writes that one current bundle. Answers pass through sendResult or sendLoginToken into
 * dispatchCallback, which calls back the caller. Some steps re-enqueue the same bundle with a new
 * commandid to chain commands. Start the thread with start(Context), so the context and native key
 * handler exist before the first packet.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.auth.AppSignCheckRequest;
import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.ChangePasswordRequest;
import com.cmcc.sso.auth.DataSmsRequest;
import com.cmcc.sso.auth.DupAuth;
import com.cmcc.sso.auth.EncryptionRequest;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.PasswordAuthRequest;
import com.cmcc.sso.auth.RegisterRequest;
import com.cmcc.sso.auth.ResetPasswordRequest;
import com.cmcc.sso.auth.SipTokenRequest;
import com.cmcc.sso.auth.SmsCodeRequest;
import com.cmcc.sso.auth.SmsHandshakeRequest;
import com.cmcc.sso.auth.TicketRequest;
import com.cmcc.sso.auth.UpdateKsAuth;
import com.cmcc.sso.auth.UpgradeRequest;
import com.cmcc.sso.auth.WpAuth;
import com.cmcc.sso.dualsim.DualsimBase;
import com.cmcc.sso.dualsim.SimManagerFactory;
import com.cmcc.sso.dualsim.SingleSimManager;
import com.cmcc.sso.packet.SsoPacket;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SimInfo;
import com.cmcc.sso.util.SpStore;
import com.cmcc.sso.values.ResString;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessThread extends Thread implements SsoServiceDao {
	/**
	 * Holds at most 30 waiting packets. addPacket uses put(), so a producer blocks while the queue
	 * is full; if that wait is interrupted, the current bundle is answered with 102299 instead.
	 */
	private BlockingQueue<SsoPacket> packetQueue = new LinkedBlockingQueue<SsoPacket>(30);
	/**
	 * run() reads this only before each take(), so clearing it lets the current command finish; a
	 * thread already waiting in take() still handles one more packet before it exits.
	 */
	private boolean running = true;
	/**
	 * Set by start(Context) before the thread starts; every command and request uses it.
	 */
	Context context;
	boolean ready = true;
	/**
	 * The bundle of the packet being handled. procDataSmsForSelect replaces it with a stored
	 * bundle, and sendResult and sendLoginToken write result keys into it. The reply is therefore
	 * the request's own keys plus the result keys.
	 */
	Bundle bundle;
	/**
	 * dispatchCallback prefers this over simpleCallback when both are set.
	 */
	IPCCallback callback;
	SimpleQuickHttpRequest.Callback simpleCallback;
	/**
	 * Bundles parked by handleShake while a dual-SIM data-SMS login waits for a SIM choice, keyed
	 * by the millisecond time of parking. The map is static, so every instance shares it. A second
	 * bundle parked in the same millisecond replaces the first.
	 */
	private static HashMap<Long, Bundle> bundleMap = new HashMap<Long, Bundle>();

	/**
	 * Checks the app's signature against the locally stored record first and asks the server only
	 * when that check fails or no record exists. The do/while(false) lets each outcome break out
	 * right after it sends one result, re-enqueues the bundle, or sends the network request.
	 */
	private void procAppSignCheck() {
		LogUtil.info("procAppSignCheck start");
		String appId = bundle.getString("appid");
		// From the uses in this class: index 0 is passed on as the source id, index 1 is compared
		// with "2" as the SIP flag, and indexes 2 and 3 are the two signature strings checked by
		// checkAppSign.
		String[] appinfo = GbaHelper.getAppInfo(context, appId);
		do {
			if (appinfo != null) {
				LogUtil.info("procAppSignCheck, not first login.");
				if (checkAppSign(appinfo[2], appinfo[3])) {
					// 本地鉴权成功，走新版本流程
					String sdkVersion = bundle.getString("sdkVersion");
				    LogUtil.info("SSO Local sign check success, sdkVersion: "+ sdkVersion);
		    
					if ((sdkVersion != null) && (sdkVersion.length() > 0)) {
						LogUtil.info("++++++++App Sign Check NEW VERSION starting next process");
						
						// The same bundle is chained to the caller's next command, e.g.
						// nextcommandid 3 runs startGetToken next. If nextcommandid is absent,
						// getInt yields 0, which dispatchCommand answers with 102299.
						bundle.putInt("commandid", bundle.getInt("nextcommandid"));
						
						// Re-enqueues with whichever callback the packet came with, so the chained
						// command answers the same caller.
						if (callback != null) {
							addPacket(bundle, callback);
						}
						else {
							addSimplePacket(bundle, simpleCallback);
						}
						
						break;
					}
					else {
						LogUtil.info("++++++++App Sign Check OLD VERSION starting callback");
						// 老版本的鉴权，直接返回结果
						sendResult(102000, null, 0L);
						break;
					}
				} else {
					LogUtil.info("procAppSignCheck, loacl app check sign failed, go network check.");
				}
			}
			LogUtil.info("procAppSignCheck, first login.");
			// No network means the server check cannot run, so the caller gets 102101 instead of a
			// request that would fail.
			if (!GbaHelper.isNetworkAvailable(context)) {
				LogUtil.info("procAppSignCheck, network unavailable.");
				sendResult(102101, null, 0L);
				break;
			}
			String signBase64 = null;
			// appid不是8位时, 带上本应用的签名
			if (appId.length() != 8) {
				byte[] signByte = GbaHelper.getSignature(context,
						context.getPackageName());
				if (signByte == null) {
					LogUtil.info("checkAppSign, signByte is null.");
					sendResult(102202, null, 0L);
					break;
				}
				signBase64 = GbaHelper.encodeSign(signByte);
			}
			// The server's verdict comes back through SignCheckCallback, which is given this
			// thread and the appid.
			new AppSignCheckRequest(context, appId, signBase64).send(
					new SignCheckCallback(this, appId));
		} while (false);
	}

	/**
	 * Second step of a dual-SIM data-SMS login. It finds the bundle parked by handleShake under
	 * "randomsso" and removes it, so each key works only once. A missing or already used key
	 * answers 102299. Otherwise the parked bundle becomes the current one, gains the incoming
	 * "reqestNumber" and "simno", and the data-SMS request is sent on that SIM.
	 */
	private void procDataSmsForSelect() {
		long randomSso = bundle.getLong("randomsso");
		int simno = bundle.getInt("simno");
		long reqestNumber = bundle.getLong("reqestNumber");
		// A missing "randomsso" reads as 0, so the lookup uses key 0.
		Bundle tempBundle = bundleMap.remove(randomSso);
		if (tempBundle == null) {
			LogUtil.info("procDataSmsForSelect, mBundleMap is null for key = "
					+ randomSso);
			sendResult(102299, null, 0L);
		} else {
			tempBundle.putLong("reqestNumber", reqestNumber);
			// From here on, results are written into the parked bundle, so the reply carries the
			// original login request's fields.
			this.bundle = tempBundle;
			this.bundle.putInt("simno", simno);
			String isSipApp = this.bundle.getString("issipapp");
			String sourceId = this.bundle.getString("sourceid");
			String username = this.bundle.getString("username");
			new DataSmsRequest(context, isSipApp, bundle.getString("appid"))
					.send(new AuthCallback(this, sourceId, isSipApp, username,
							"datasms"), simno);
		}
	}

	/**
	 * Silent login as a stored account chosen by username. It needs app info, a stored account
	 * record and a nonzero key lifetime. The next sequence number is the lifetime plus one: with
	 * 41 stored, the token is computed with 42, and 42 is stored only once a token has been
	 * obtained.
	 */
	private void procGetTokenBySelected() {
		LogUtil.info("procGetTokenBySelected start");
		String appId = bundle.getString("appid");
		String username = bundle.getString("username");
		String[] appInfo = GbaHelper.getAppInfo(context, appId);
		JSONObject jsonObject = AuthUtils.getAccountByUsername(context,
				username);
		long lifeTime = AuthUtils.getKsLifetime(context, username);
		if ((appInfo == null) || (jsonObject == null) || (lifeTime == 0L)) {
			LogUtil.info("appinfo is null or sqn is 0 or username is no exist.");
			sendResult(102299, null, 0L);
		} else {
			// Apps whose app info marks them "2" cannot use this login type and get 102207.
			if ("2".equals(appInfo[1])) {
				LogUtil.info("sip app not support selected login type.");
				sendResult(102207, null, 0L);
			} else {
				long sqn = lifeTime + 1L;

				String loginChannel = jsonObject.optString("logintype");
				String token = refreshKsAndLogin(context, username,
						appInfo[0], sqn, "1", loginChannel);
				// "updateKsResult" means refreshKsAndLogin has sent a key-update request whose
				// AuthCallback will answer, so this method must not answer too.
				if ("updateKsResult".equals(token)) {
					return;
				}
				if (token != null) {
					AuthUtils.storeKsLifetime(context, username, sqn);
					AuthUtils.setLastUsername(context, username);
				} else {
					sendResult(102206, null, 0L);
					return;
				}

				// Only 0, 1 and 2 are reported as they are; any other value becomes -1. A record
				// without "simId" reads as 0.
				int simId = jsonObject.optInt("simId");
				switch (simId) {
				case 1:
				case 2:
				case 0:
					break;
				default:
					simId = -1;
				}

				sendLoginToken(username, null, jsonObject.optString("passid"),
						token, simId);
			}
		}
	}

	/**
	 * Sends the typed credentials to the server. "mannal" is the channel recorded with the
	 * AuthCallback. The request gets appInfo[1], and the callback gets appInfo[0] and the bundle's
	 * "issipapp".
	 */
	private void procGetTokenByPassword() {
		LogUtil.info("procGetTokenByPassword start");
		String appId = bundle.getString("appid");
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String loginChannel = "mannal";
		String isSipApp = bundle.getString("issipapp");
		String[] appInfo = GbaHelper.getAppInfo(context, appId);

		if (appInfo == null) {
			LogUtil.info("appinfo is null.");
			sendResult(102299, null, 0L);
		} else {
			new PasswordAuthRequest(context, username, password, appInfo[1],
					bundle.getString("appid")).send(new AuthCallback(this,
					appInfo[0], isSipApp, username, loginChannel));
		}
	}

	/**
	 * Same flow as procGetTokenByPassword, but the credentials go through DupAuth.
	 */
	private void procGetTokenBySmsCode() {
		LogUtil.info("procGetTokenBySmsCode start");
		String appId = bundle.getString("appid");
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String loginChannel = "mannal";
		String isSipApp = bundle.getString("issipapp");
		String[] appInfo = GbaHelper.getAppInfo(context, appId);

		if (appInfo == null) {
			LogUtil.info("appinfo is null.");
			sendResult(102299, null, 0L);
		} else {
			new DupAuth(context, username, password, appInfo[1],
					bundle.getString("appid")).send(new AuthCallback(this,
					appInfo[0], isSipApp, username, loginChannel));
		}
	}

	/**
	 * Returns the stored username list, which sendResult places under "userlist" when it is not
	 * empty.
	 */
	private void procGetSSOState() {
		String data = AuthUtils.getUsername(context);
		sendResult(102000, data, 0L);
	}

	private void procCleanSSO() {
		removeAccount();
	}

	/**
	 * With no passid there is nothing to clean on the server, so success is answered at once.
	 * Otherwise a TicketRequest goes out and CleanSsoCallback finishes the cleanup with the
	 * original passid.
	 */
	private void procCleanRpcSSO() {
		String appId = bundle.getString("appid");
		String passid = bundle.getString("passid");

		if (TextUtils.isEmpty(passid)) {
			sendResult(102000, null, 0L);
		} else {
			LogUtil.info("startCleanSSO, passid = " + passid);
			String btidPassId = passid;
			// For the master account the request is made with a null passid, the same convention
			// refreshKsAndLogin uses for non-manual channels.
			if (AuthUtils.isMasterAccount(context, passid)) {
				btidPassId = null;
			}
			new TicketRequest(context, btidPassId, appId)
					.send(new CleanSsoCallback(this, passid));
		}
	}

	/**
	 * Like the other user-management commands, it rejects an invalid username locally with 103106
	 * before any request is sent. Here "validcode" fills the code slot of RegisterRequest and the
	 * answer slot stays null.
	 */
	private void procRegister() {
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String validCode = bundle.getString("validcode");
		if (!HashUtil.isValidUsername(username)) {
			sendResult(103106, null, 0L);
			return;
		}

		new RegisterRequest(context, username, password, validCode, null,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	/**
	 * Same key "validcode" as procRegister, but its content goes into the security-answer slot and
	 * the code slot stays null.
	 */
	private void procRegisterBySecretQuestion() {
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String answerjson = bundle.getString("validcode");
		if (!HashUtil.isValidUsername(username)) {
			sendResult(103106, null, 0L);
			return;
		}

		new RegisterRequest(context, username, password, null, answerjson,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	/**
	 * Same layout as procRegister, sent as a ResetPasswordRequest.
	 */
	private void procResetPassword() {
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String validCode = bundle.getString("validcode");
		if (!HashUtil.isValidUsername(username)) {
			sendResult(103106, null, 0L);
			return;
		}

		new ResetPasswordRequest(context, username, password, validCode, null,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	/**
	 * Security-answer variant of procResetPassword; "validcode" carries the answer JSON.
	 */
	private void procResetPasswordBySecretQuestion() {
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String answerjson = bundle.getString("validcode");
		if (!HashUtil.isValidUsername(username)) {
			sendResult(103106, null, 0L);
			return;
		}

		new ResetPasswordRequest(context, username, password, null, answerjson,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	/**
	 * Needs the old "password" and the "newpassword"; the username is checked locally first.
	 */
	private void procChangePassword() {
		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String newPassword = bundle.getString("newpassword");
		if (!HashUtil.isValidUsername(username)) {
			sendResult(103106, null, 0L);
			return;
		}

		new ChangePasswordRequest(context, username, password, newPassword,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	/**
	 * The username is validated before an EncryptionRequest for the given "busitype" is sent;
	 * EncryptionCallback handles the reply.
	 */
	private void procEncryption() {
		String userName = bundle.getString("username");
		String busiType = bundle.getString("busitype");
		if (!HashUtil.isValidUsername(userName)) {
			sendResult(103106, null, 0L);
			return;
		}
		new EncryptionRequest(context, userName, busiType, bundle.getString("appid"))
				.send(new EncryptionCallback(this));
	}

	/**
	 * Unlike the other user-management commands, no local username check is done before the
	 * request.
	 */
	private void procSms() {
		String userName = bundle.getString("username");
		String validcode = bundle.getString("validcode");
		String busiType = bundle.getString("busitype");
		new SmsCodeRequest(context, userName, validcode, busiType,
				bundle.getString("appid")).send(new UserManageCallback(this));
	}

	private void procReportSimInfo() {
		reportSimInfo();
	}

	/**
	 * Answers through dispatchCallback directly, so no "resultString" is added and
	 * AuthUtils.enableGba is not called. "dualsim" is 0 when no IMSI can be read, 2 on the
	 * dual-SIM path and 1 on the single-SIM path. "resultCode" is 102000 only when the send call
	 * returned true.
	 */
	private void procSendTextMessage() {
		boolean result = false;
		String imsi = null;
		try {
			imsi = GbaHelper.getImsi(context);
		} catch (Exception e) {
			LogUtil.info("WARN: read phone state privilidge not granted...");

			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102299);
			dispatchCallback(bundle);

			return;
		}

		LogUtil.info("imsi: " + imsi);
		if (TextUtils.isEmpty(imsi)) {
			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102299);
			dispatchCallback(bundle);
			return;
		}

		String phoneNum = this.bundle.getString("phoneNum");
		String content = this.bundle.getString("content");
		int simId = this.bundle.getInt("simId");

		// A comma in the IMSI string marks a dual-SIM phone. The caller's simId 1 or 2 becomes
		// slot index 0 or 1, e.g. IMSI "x,y" with simId 2 sends from slot 1.
		if (imsi.contains(",") && simId != 0) {
			LogUtil.debug("dual sim, use sim " + simId + " sending text message");
			bundle.putInt("dualsim", 2);

			DualsimBase manager = GbaHelper.getDualsimManager(context);
			try {
				result = manager.sendTextMessage(phoneNum, null, content,
						null, null, simId - 1);
			} catch (Exception e) {
				LogUtil.debug("send text message failed, privilidge not granted...");
				result = false;
			}
		} else if (simId == 0) {
			LogUtil.debug("single sim, use sim 0 sending text message");
			SingleSimManager manager = SimManagerFactory.getSingleSimManager(context);
			try {
				result = manager.sendTextMessage(phoneNum, null, content, null, null);
			} catch (Exception e) {
				LogUtil.debug("send text message failed, privilidge not granted...");
				result = false;
			}

			bundle.putInt("dualsim", 1);

		} else {
			LogUtil.debug("ERROR simId: " + simId);
		}

		if (result) {
			bundle.putInt("resultCode", 102000);
		} else {
			bundle.putInt("resultCode", 102299);
		}

		dispatchCallback(bundle);

		return;
	}

	/**
	 * Same decisions as procSendTextMessage, but places a call: a dual-SIM slot comes from simId -
	 * 1, and simId 0 uses the single-SIM manager.
	 */
	private void procDial() {
		boolean result = false;
		String imsi = null;
		try {
			imsi = GbaHelper.getImsi(context);
		} catch (Exception e) {
			LogUtil.info("WARN: read phone state privilidge not granted...");

			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102299);
			dispatchCallback(bundle);

			return;
		}

		LogUtil.info("imsi: " + imsi);
		if (TextUtils.isEmpty(imsi)) {
			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102299);
			dispatchCallback(bundle);
			return;
		}

		String phoneNum = bundle.getString("phoneNum");
		int simId = bundle.getInt("simId");

		if (imsi.contains(",") && simId != 0) {
			LogUtil.debug("dual sim, use sim " + simId + " dialing");

			DualsimBase manager = GbaHelper.getDualsimManager(context);
			try {
				result = manager.dial(context, simId - 1, phoneNum);
			} catch (Exception e) {
				LogUtil.debug("call failed, privilidge not granted...");
				result = false;
			}

			bundle.putInt("dualsim", 2);
		} else if (simId == 0) {
			LogUtil.debug("single sim, use sim 0 dialing");
			SingleSimManager manager = SimManagerFactory.getSingleSimManager(context);
			try {
				result = manager.call(context, phoneNum);
			} catch (Exception e) {
				LogUtil.debug("call failed, privilidge not granted...");
				result = false;
			}

			bundle.putInt("dualsim", 1);

		} else {
			LogUtil.debug("ERROR simId: " + simId);
		}

		if (result) {
			bundle.putInt("resultCode", 102000);
		} else {
			bundle.putInt("resultCode", 102299);
		}

		dispatchCallback(bundle);

		return;
	}

	/**
	 * Maps command ids to handlers. Command 14 only reports 102301, and command 16 is also
	 * enqueued internally by handleShake. Ids with no case, such as 0, 15 and 20 to 35, get
	 * 102299.
	 */
	void dispatchCommand(int command) {
		switch (command) {
		case 2:
			procAppSignCheck();
			break;
		case 3:
			startGetToken();
			break;
		case 4:
			procGetTokenBySelected();
			break;
		case 5:
			procGetTokenByPassword();
			break;
		case 6:
			procGetTokenBySmsCode();
			break;
		case 7:
			procGetSSOState();
			break;
		case 8:
			procCleanSSO();
			break;
		case 9:
			procCleanRpcSSO();
			break;
		case 10:
			procRegister();
			break;
		case 11:
			procResetPassword();
			break;
		case 12:
			procChangePassword();
			break;
		case 13:
			procEncryption();
			break;
		case 14:
			sendResult(102301, null, 0L);
			break;
		case 16:
			procDataSmsForSelect();
			break;
		case 17:
			procSms();
			break;
		case 18:
			procRegisterBySecretQuestion();
			break;
		case 19:
			procResetPasswordBySecretQuestion();
			break;

		case 36:
			procReportSimInfo();
			break;
		case 37:
			procSendTextMessage();
			break;
		case 38:
			procDial();
			break;
		default:
			sendResult(102299, null, 0L);
		}
	}

	/**
	 * If the key was last updated today, the token is computed locally with sqn. Otherwise a
	 * network key update is needed: without a stored btid the account is removed and null is
	 * returned; with one, UpdateKsAuth is sent and the marker "updateKsResult" is returned, so
	 * callers know its AuthCallback will answer. sqn is used only in the local case.
	 */
	private String refreshKsAndLogin(Context context, String username,
			String sourceId, long sqn, String isSipApp, String loginChannel) {
		String token = null;
		String passid = AuthUtils.findPassId(context, username);
		long lastSqn = AuthUtils.getLastUpdateKsTime(context, passid);
		LogUtil.debug("last update ks time: " + lastSqn);
		LogUtil.debug("getToken for username: " + username);

		// The stored time is passed to isToday as its decimal string, e.g. 0 becomes "0".
		if (GbaHelper.isToday(lastSqn + "")) {
			LogUtil.debug("last new version check time is today, skip this...");
			token = KeyHandlerNative.computeToken(context, username, sourceId, sqn);
		} else {
			String appId = bundle.getString("appid");
			String btidPassId;
			// Non-manual channels look up the btid with a null passid, manual ones with the
			// account's own passid.
			if (AuthUtils.isNotManual(loginChannel)) {
				btidPassId = null;
			} else {
				btidPassId = AuthUtils.findPassId(context, username);
			}
			String btid = AuthUtils.readBtid(context, null, btidPassId);
			if (TextUtils.isEmpty(btid)) {
				AuthUtils.removeAccount(context, btidPassId);
			} else {
				new UpdateKsAuth(context, isSipApp, appId, btid, username)
						.send(new AuthCallback(this, sourceId, isSipApp, username,
								loginChannel));
				token = "updateKsResult";
			}
		}
		return token;
	}

	/**
	 * Tries silent logins in order: the named user, then the master account, then, if "logintype"
	 * allows "mannal", the last account. Each needs a positive key lifetime, uses lifetime + 1 as
	 * sqn, and answers with sendLoginToken. When none yields a token, it falls through to a login
	 * handshake on a chosen channel. The refresh is always made as SIP flag "1".
	 */
	private void tryAutoLogin(String[] appinfo, String username) {
		String isSipApp = "1";
		long sqn;
		if (!TextUtils.isEmpty(username)) {
			JSONObject jsonObject = AuthUtils.getAccountByUsername(
					context, username);

			sqn = AuthUtils.getKsLifetime(context, username);
			// A named user with a stored key is tried first; the new sqn is stored only after a
			// token comes back.
			if ((jsonObject != null) && (sqn > 0L)) {
				sqn += 1L;
				String loginChannel = jsonObject.optString("logintype");
				String token = refreshKsAndLogin(context, username,
						appinfo[0], sqn, isSipApp, loginChannel);
				if ("updateKsResult".equals(token)) {
					return;
				}
				if (!TextUtils.isEmpty(token)) {
					AuthUtils.storeKsLifetime(context, username, sqn);
					AuthUtils.setLastUsername(context, username);
					int simId = jsonObject.optInt("simId");
					switch (simId) {
					case 1:
					case 2:
						break;
					default:
						if (simId == 0) {
							break;
						}
						simId = -1;
					}
					sendLoginToken(username, null,
							jsonObject.optString("passid"), token, simId);
					return;
				}
			} else {
				// The named user has no usable key. If a different master account exists, the
				// caller is sent to manual login or gets 102210, and no handshake is tried. With
				// no master account, or the same username, it falls through to the handshake.
				JSONObject jsonAccount = AuthUtils.getMasterAccount(context);
				if ((jsonAccount != null)
						&& (!username.equals(jsonAccount.optString("username")))) {
					if (bundle.getString("logintype").indexOf("mannal") != -1) {
						startManualLogin(null);
					} else {
						sendResult(102210, null, 0L);
					}

					return;
				}
			}
		} else {
			JSONObject jsonObject = AuthUtils.getMasterAccount(context);
			String loginChannelBD = this.bundle.getString("logintype");
			if (jsonObject != null) {
				username = jsonObject.optString("username");
				String passid = jsonObject.optString("passid");
				String savedLoginChannel = jsonObject.optString("logintype");
				sqn = AuthUtils.getKsLifetime(context, username);
				// The master account is reused unless the caller asked for exactly "gba" and the
				// account was saved under another channel; e.g. request "gba" with saved "wap"
				// skips to the later steps.
				if ((!"gba".equals(loginChannelBD) || "gba"
						.equals(savedLoginChannel)) && (sqn > 0L)) {
					sqn += 1L;
					String token = refreshKsAndLogin(context, username,
							appinfo[0], sqn, isSipApp, savedLoginChannel);
					if ("updateKsResult".equals(token)) {
						return;
					}
					if (!TextUtils.isEmpty(token)) {
						AuthUtils.storeKsLifetime(context, username, sqn);
						AuthUtils.setLastUsername(context, username);
						int simId = jsonObject.optInt("simId");
						switch (simId) {
						case 1:
						case 2:
							break;
						default:
							if (simId == 0) {
								break;
							}
							// In this branch an unknown saved simId is reported as 0; the other
							// branches report -1.
							simId = 0;
						}
						sendLoginToken(username, null, passid, token, simId);

						return;
					}
				}
			}

			// The last used account is tried only when manual login is allowed. This branch does
			// not call setLastUsername.
			if (loginChannelBD.indexOf("mannal") != -1) {
				jsonObject = AuthUtils.getLastAccount(context);
				if (jsonObject != null) {
					username = jsonObject.optString("username");
					String passid = jsonObject.optString("passid");
					sqn = AuthUtils.getKsLifetime(context, username);
					if (sqn > 0L) {
						sqn += 1L;
						String savedLoginChannel = jsonObject
								.optString("logintype");
						String token = refreshKsAndLogin(context, username,
								appinfo[0], sqn, isSipApp, savedLoginChannel);
						if ("updateKsResult".equals(token)) {
							return;
						}
						if (!TextUtils.isEmpty(token)) {
							AuthUtils.storeKsLifetime(context, username,
									sqn);
							int simId = jsonObject.optInt("simId");
							switch (simId) {
							case 1:
							case 2:
								break;
							default:
								if (simId == 0) {
									break;
								}
								simId = -1;
							}
							sendLoginToken(username, null, passid, token,
									simId);
							return;
						}
					}
				}
			}
		}

		// chooseLoginChannel may already have answered and returned "disabled"; handleShake has no
		// branch for that value, so nothing more is sent.
		String handshakeChannel;
		handshakeChannel = chooseLoginChannel();
		handleShake(appinfo[0], appinfo[1], username, handshakeChannel);
	}

	/**
	 * Returns true only if three checks pass. signBase64, decrypted with appkey, must equal the
	 * bundle's "packagename". That package must have a signature on this device. That signature,
	 * encrypted with appkey, must match signEncrypt64 ignoring case. The signature form depends on
	 * the appid: HashUtil.digest for eight-character appids, GbaHelper.encodeSign otherwise.
	 */
	boolean checkAppSign(String signBase64, String signEncrypt64) {

		String sourceid = bundle.getString("appid");
		String appkey = bundle.getString("appkey");
		String packageName = bundle.getString("packagename");

		// For appids of any other length, only the first 16 characters of appkey are used, so such
		// an appkey must have at least 16.
		if (sourceid.length() != 8) {
			appkey = appkey.substring(0, 16);
		}

		boolean result;
		do {

			// signBase64 解密
			String signedPackage = GbaHelper.decrypt(appkey, signBase64);
			if (!packageName.equals(signedPackage)) {
				LogUtil.info("checkAppSign, package is error.");
				result = false;
				break;
			}
			byte[] signByte = GbaHelper.getSignature(context, signedPackage);
			if (signByte == null) {
				LogUtil.info("checkAppSign, signByte is null.");
				result = false;
				break;
			}
			String sign = HashUtil.digest(signByte);
			if (sourceid.length() != 8) {
				sign = GbaHelper.encodeSign(signByte);
			}
			String localSignEncrypted = GbaHelper.encrypt(appkey, sign);
			if (!localSignEncrypted.equalsIgnoreCase(signEncrypt64)) {
				LogUtil.info("checkAppSign, sign is error.");
				result = false;
				break;
			}
			LogUtil.info(" app ckeck ok.");
			result = true;
		} while (false);

		return result;

	}

	/**
	 * Blocks while 30 packets are waiting. An interrupt answers the current bundle with 102299
	 * instead of queuing.
	 */
	private void addPacket(SsoPacket ssoPacket) {
		try {
			this.packetQueue.put(ssoPacket);
		} catch (InterruptedException e) {
			e.printStackTrace();
			sendResult(102299, null, 0L);
		}
	}

	/**
	 * The bundle must carry "commandid"; run() ignores negative ids and dispatches the rest.
	 */
	public void addPacket(Bundle bundle, IPCCallback iPCCallback) {
		addPacket(new SsoPacket(bundle, iPCCallback));
	}

	public void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback simpleCallback) {
		addPacket(new SsoPacket(bundle, simpleCallback));
	}

	/**
	 * Stops the loop after the current packet; see running.
	 */
	public void cancelThread() {
		running = false;
	}

	/**
	 * First reconciles the SIM state. A failed IMSI read clears the stored accounts and the saved
	 * IMSI. An empty IMSI counts as "nosimcard". A comma sets "isDoubleSim", which handleShake
	 * reads later. A changed IMSI clears all accounts. Then non-SIP apps, and SIP apps whose
	 * request says "1", go through tryAutoLogin; the remaining SIP path exchanges a locally
	 * computed token through SipTokenRequest.
	 */
	final void startGetToken() {
		do {
			LogUtil.info("startGetToken start");

			// 判断sim卡插卡情况, 如果未插卡, 则赋值为nosimcard
			// 如果前后两次imsi不同 , 则清空账号缓存
			LogUtil.info("checkSimSame start.");

			do {
				String imsi = null;
				try {
					imsi = GbaHelper.getImsi(context);
				} catch (Exception e) {
					LogUtil.info("WARN: read phone state privilidge not granted, clearing cache...");
					saveImsi("");
					break;
				}

				LogUtil.info("new imsi: " + imsi);
				if (TextUtils.isEmpty(imsi)) {
					imsi = "nosimcard";
				}

				// 如果imsi包含","则认为是双卡手机
				if (imsi.contains(",")) {
					bundle.putBoolean("isDoubleSim", true);
				}

				// With no saved IMSI, the current one is recorded without clearing accounts. Saved
				// "A" and current "A,B" clears the accounts and saves "A,B".
				String savedImsi = SpStore.getString(context, "IMSI", null);

				if (TextUtils.isEmpty(savedImsi)) {
					SpStore.putString(context, "IMSI", imsi);
				} else if (!imsi.equals(savedImsi)) {
					LogUtil.info("local simcard is changed, imei [" + savedImsi
							+ "] to [ " + imsi + " ].");
					saveImsi(imsi);
				}
			} while (false);

			String appId = bundle.getString("appid");
			String[] appInfo = GbaHelper.getAppInfo(context, appId);
			if (appInfo == null) {
				LogUtil.info("appinfo is null.");
				sendResult(102299, null, 0L);
				break;
			}

			String token = "";
			long sqn = 0L;
			int simId = 0;
			String passid = "";
			String username = bundle.getString("username");
			String isSipApp = bundle.getString("issipapp");

			// SIP path. An empty "issipapp" is set to "2" so later steps and callbacks see the
			// flag.
			if ("2".equals(appInfo[1])) {
				if ("1".equals(isSipApp)) {
					tryAutoLogin(appInfo, username);
					break;
				}
				if (TextUtils.isEmpty(isSipApp)) {
					bundle.putString("issipapp", "2");
				}
			} else {
				tryAutoLogin(appInfo, username);
				break;
			}

			if (!TextUtils.isEmpty(username)) {
				JSONObject jsonObject = AuthUtils.getAccountByUsername(context,
						username);
				sqn = AuthUtils.getKsLifetime(context, username);
				// Here the new sqn is not stored; it is handed to SipTokenCallback along with the
				// token.
				if ((jsonObject != null) && (sqn > 0)) {
					sqn += 1L;
					String loginChannel = jsonObject.optString("logintype");
					token = refreshKsAndLogin(context, username, appInfo[0],
							sqn, "2", loginChannel);

					passid = jsonObject.optString("passid");
				} else {
					JSONObject jsonAccount = AuthUtils
							.getMasterAccount(context);
					if ((jsonAccount != null)
							&& (!username.equals(jsonAccount
									.optString("username")))) {
						// As in tryAutoLogin, a named user without a key on a phone with a
						// different master account ends in manual login or 102210.
						String loginType = bundle.getString("logintype");
						if (loginType.indexOf("mannal") != -1) {
							startManualLogin(null);
						} else {
							sendResult(102210, null, 0L);
						}

						break;
					}
				}

			} else {
				JSONObject jsonObject = AuthUtils.getMasterAccount(context);
				if (jsonObject != null) {
					username = jsonObject.optString("username");
					passid = jsonObject.optString("passid");
					sqn = AuthUtils.getKsLifetime(context, username);
					if (sqn > 0L) {
						sqn += 1L;
						int savedSimId = jsonObject.optInt("simId");
						// Only a saved simId of 1 or 2 is kept; anything else leaves 0.
						if (savedSimId == 1 || savedSimId == 2) {
							simId = savedSimId;
						}
						String loginChannel = jsonObject.optString("logintype");
						token = refreshKsAndLogin(context, username,
								appInfo[0], sqn, "2", loginChannel);
					}

				}
			}

			// The marker means an update request will answer, so nothing more is done. A real
			// token is exchanged through SipTokenRequest, and an empty one falls back to a
			// handshake.
			if (!"updateKsResult".equals(token)) {
				if (!TextUtils.isEmpty(token)) {
					new SipTokenRequest(context, username, appId)
							.send(new SipTokenCallback(this, username, sqn,
									passid, token, simId));
				} else {
					String handshakeChannel = chooseLoginChannel();
					handleShake(appInfo[0], appInfo[1], username,
							handshakeChannel);
				}
			}
		} while (false);
	}

	/**
	 * Clears every stored account before recording the new IMSI, so no account is kept across a
	 * SIM change. Saving "" makes the next check behave as a first run.
	 */
	private void saveImsi(String imsi) {
		AuthUtils.clearAccounts(context);
		SpStore.putString(context, "IMSI", imsi);
	}

	/**
	 * Starts a first-time login on the given channel. "gba" runs GbaHelper.startGba with its
	 * parameters in a fresh bundle. "wap" sends WpAuth. "datasms" parks the request when the phone
	 * has two SIMs and otherwise sends an SMS handshake. "mannal" asks the caller to log in
	 * manually. Any other value, including "disabled", does nothing.
	 */
	final void handleShake(String sourceId, String isSipApp, String username, String loginChannel) {
		LogUtil.info("key handleShake start, loginChannel is ["+ loginChannel + "].");
		if ("gba".equals(loginChannel)) {

			Bundle data = new Bundle();
			data.putString("sourceId", sourceId);
			data.putString("isSipApp", isSipApp);
			data.putString("username", username);
			data.putString("loginChannel", loginChannel);
			new GbaHelper().startGba(context, new GbaCallback(this, data), false);

		} else if ("wap".equals(loginChannel)) {
			new WpAuth(context, isSipApp, bundle.getString("appid"))
					.send(new AuthCallback(this, sourceId, isSipApp, username,
							loginChannel));
		} else if ("datasms".equals(loginChannel)) {

			// On a dual-SIM phone the bundle is parked in bundleMap under the current time, with
			// the values procDataSmsForSelect needs later.
			if (this.bundle.getBoolean("isDoubleSim")) {
				this.bundle.putString("issipapp", isSipApp);
				this.bundle.putString("sourceid", sourceId);
				this.bundle.putString("username", username);
				long randomSso = System.currentTimeMillis();
				bundleMap.put(randomSso, this.bundle);

				int simno = new SimInfo(context).getCmccSimNo();

				// When getCmccSimNo names slot 1 or 2, that SIM is used at once by re-enqueuing
				// the same bundle as command 16. Otherwise the caller gets 102300 with
				// "randomsso", which it returns with "simno" in a command 16 request.
				if (simno == 1 || simno == 2) {
					LogUtil.debug("simple cmcc card, use this card [" + simno
							+ "] for sms login directly...");
					this.bundle.putInt("commandid", 16);
					this.bundle.putInt("simno", simno);
					this.bundle.putLong("randomsso", randomSso);
					addPacket(this.bundle, callback);
				} else {
					sendResult(102300, null, randomSso);
				}
			} else {
				new SmsHandshakeRequest(context, isSipApp,
						bundle.getString("appid")).send(new AuthCallback(this,
						sourceId, isSipApp, username, loginChannel));
			}
		} else if ("mannal".equals(loginChannel)) {
			// SIP apps get no account list with the manual-login result; others receive the stored
			// username list.
			if ("2".equals(isSipApp)) {
				startManualLogin(null);
			} else {
				startManualLogin(AuthUtils.getUsername(context));
			}
		}
	}

	/**
	 * Calls AuthUtils.enableGba first on every result. It then stores resultCode and, for any code
	 * other than 102000, a message; unmapped codes get str_unknow_error. data is added as
	 * "userlist" only when not empty, and randomSso only when positive, so 0 means none.
	 */
	final void sendResult(int resultCode, String data, long randomSso) {
		AuthUtils.enableGba(context);

		String resultString = null;
		bundle.putInt("resultCode", resultCode);
		switch (resultCode) {
		case 102000:
			break;
		case 102101:
			resultString = ResString.str_network_disable;
			break;
		case 102102:
			resultString = ResString.str_network_error;
			break;
		case 102205:
			resultString = ResString.str_network_no_support;
			break;
		case 102206:
			resultString = ResString.str_selected_user_no_exist;
			break;
		case 102201:
			resultString = ResString.str_autologin_failed;
			break;
		case 102202:
			resultString = ResString.str_check_appsign_failed;
			break;
		case 102203:
			resultString = ResString.str_input_param_error;
			break;
		case 102204:
			resultString = ResString.str_gettoken_running;
			break;
		case 102207:
			resultString = ResString.str_sipapp_no_support;
			break;
		case 102208:
			resultString = ResString.str_data_sms_failed;
			break;
		case 102209:
			resultString = ResString.str_app_password_isnull;
			break;
		case 102210:
			resultString = ResString.str_not_master_phone;
			break;
		case 102220:
			resultString = ResString.str_network_error;
			break;
		case 102221:
			resultString = ResString.str_network_error;
			break;
		case 102222:
			resultString = ResString.str_network_error;
			break;
		case 102223:
			resultString = ResString.str_network_error;
			break;
		case 102224:
			resultString = ResString.str_response_not_compat;
			break;
		case 102300:
			resultString = ResString.str_result_double_sim;
			break;
		case 102301:
			resultString = ResString.str_user_cancellogin;
			break;
		case 103101:
			resultString = ResString.str_result_string_sign_validate_fail;
			break;
		case 103102:
			resultString = ResString.str_result_string_sign_auth_fail;
			break;
		case 103103:
			resultString = ResString.str_result_string_user_no_exist;
			break;
		case 103104:
			resultString = ResString.str_result_string_no_support_auth;
			break;
		case 103105:
			resultString = ResString.str_result_string_error_password;
			break;
		case 103106:
			resultString = ResString.str_result_string_error_username;
			break;
		case 103107:
			resultString = ResString.str_result_string_random_exist;
			break;
		case 103108:
			resultString = ResString.str_result_string_sms_password_error;
			break;
		case 103109:
			resultString = ResString.str_result_string_sms_password_expire_error;
			break;
		case 103110:
			resultString = ResString.str_result_string_rand_error;
			break;
		case 103111:
			resultString = ResString.str_result_string_wapip_error;
			break;
		case 103112:
			resultString = ResString.str_result_string_req_error;
			break;
		case 103113:
			resultString = ResString.str_result_string_token_validate_error;
			break;
		case 103114:
			resultString = ResString.str_result_string_ks_expire_error;
			break;
		case 103115:
			resultString = ResString.str_result_string_ks_no_exist;
			break;
		case 103116:
			resultString = ResString.str_result_string_tv_sqn_error;
			break;
		case 103117:
			resultString = ResString.str_result_string_mac_error;
			break;
		case 103118:
			resultString = ResString.str_result_string_user_no_exist;
			break;
		case 103119:
			resultString = ResString.str_result_string_appid_no_exist;
			break;
		case 103120:
			resultString = ResString.str_result_string_clientauth_not_exist;
			break;
		case 103121:
			resultString = ResString.str_result_string_passid_not_exist;
			break;
		case 103122:
			resultString = ResString.str_result_string_btid_not_exist;
			break;
		case 103123:
			resultString = ResString.str_result_string_redisinfo_noexist_code;
			break;
		case 103124:
			resultString = ResString.str_result_string_ksnaf_calidate_fail;
			break;
		case 103125:
			resultString = ResString.str_result_string_msisdn_format;
			break;
		case 103126:
			resultString = ResString.str_result_string_mobilenumber_noexist_code;
			break;
		case 103127:
			resultString = ResString.str_result_string_crt_check_timeout;
			break;
		case 103128:
			resultString = ResString.str_result_string_btid_no_exist;
			break;
		case 103129:
			resultString = ResString.str_result_string_msgtype;
			break;
		case 103130:
			resultString = ResString.str_result_string_oldpwd_cannotbe_newpwd;
			break;
		case 103131:
			resultString = ResString.str_result_string_password_too_simple;
			break;
		case 103132:
			resultString = ResString.str_result_string_register_user;
			break;
		case 103133:
			resultString = ResString.str_result_string_sourceid_ilegal_code;
			break;
		case 103135:
			resultString = ResString.str_result_string_nickname_ilegal;
			break;
		case 103136:
			resultString = ResString.str_result_string_email_ilegal;
			break;
		/* ------ 103xx0X公共错误码 -----*/
		case 103201:
			resultString = ResString.str_result_string_dm_error;
			break;
		case 103202:
			resultString = ResString.str_result_string_sbdec_error;
			break;
		case 103203:
			resultString = ResString.str_result_string_cache_userno_exist;
			break;
		case 103204:
			resultString = ResString.str_result_string_cache_rand_no_exist;
			break;
		case 103205:
			resultString = ResString.str_result_string_service_error;
			break;
		case 103206:
			resultString = ResString.str_result_string_sec_error;
			break;
		case 103207:
			resultString = ResString.str_result_string_sendmsg_error;
			break;
		case 103208:
			resultString = ResString.str_result_string_interface_error;
			break;
		case 103209:
			resultString = ResString.str_result_string_synpasswd_error;
			break;
		case 103210:
			resultString = ResString.str_result_string_changepwd_error;
			break;
		case 103211:
			resultString = ResString.str_result_string_other_error;
			break;
		case 103212:
			resultString = ResString.str_result_string_validatauser_error;
			break;
		case 103213:
			resultString = ResString.str_result_string_old_password;
			break;
		case 103265:
			resultString = ResString.str_result_string_user_exist_error;
			break;
		case 103266:
			resultString = ResString.str_result_string_userpwd_error;
			break;
		case 103270:
			resultString = ResString.str_result_check_random_timeout;
			break;
		case 103271:
			resultString = ResString.str_result_check_random_error;
			break;
		case 103272:
			resultString = ResString.str_result_check_random_noexist;
			break;
		/* ------ 103xx00公共错误码 -----*/
		case 103300:
			resultString = ResString.str_result_string_sip_success_code;
			break;
		case 103301:
			resultString = ResString.str_result_string_sip_token_check_failed;
			break;
		case 103302:
			resultString = ResString.str_result_string_sip_user_exist;
			break;
		case 103303:
			resultString = ResString.str_result_string_sip_getpass_user_not_exist;
			break;
		case 103304:
			resultString = ResString.str_result_string_sip_off_user_not_exist;
			break;
		case 103305:
			resultString = ResString.str_result_string_sip_openaccount_username;
			break;
		case 103306:
			resultString = ResString.str_result_string_sip_getpass_username_notnull;
			break;
		case 103307:
			resultString = ResString.str_result_string_sip_off_username_notnull;
			break;
		case 103308:
			resultString = ResString.str_result_string_sip_username;
			break;
		case 103309:
			resultString = ResString.str_result_string_sip_opertype_null;
			break;
		case 103310:
			resultString = ResString.str_result_string_sip_sourceid_not_exist;
			break;
		case 103311:
			resultString = ResString.str_result_string_sourceid_ilegal_code;
			break;
		case 103312:
			resultString = ResString.str_result_string_sip_btid_not_exist;
			break;
		case 103313:
			resultString = ResString.str_result_string_sip_ks_not_exist;
			break;
		case 103399:
			resultString = ResString.str_result_string_sip_sys_error;
			break;
		/* ------ 103xx400公共错误码 -----*/
		case 103400:
			resultString = ResString.str_result_string_authorization_null;
			break;
		case 103401:
			resultString = ResString.str_result_string_signature_null;
			break;
		case 103402:
			resultString = ResString.str_result_string_authway_invalid;
			break;
		case 103403:
			resultString = ResString.str_result_string_default_register_user;
			break;
		case 103404:
			resultString = ResString.str_result_string_encryption;
			break;
		case 103405:
			resultString = ResString.str_result_string_msisdn_isnull;
			break;
		case 103406:
			resultString = ResString.str_result_string_datamsg_isnull;
			break;
		case 103407:
			resultString = ResString.str_result_string_exist;
			break;
		case 103408:
			resultString = ResString.str_result_string_sourceid_upper_limit;
			break;
		case 103409:
			resultString = ResString.str_result_string_query_null;
			break;
		case 103410:
			resultString = ResString.str_result_string_mac_invalid;
			break;
		case 103411:
			resultString = ResString.str_result_string_qurey_invalid;
			break;
		case 103412:
			resultString = ResString.str_result_string_sys_reqest_null;
			break;
		case 103413:
			resultString = ResString.str_result_string_sys_runtime_exception;
			break;
		case 103414:
			resultString = ResString.str_result_string_sys_parameter_validate_failed;
			break;
		/* ------ 103xx500安全相关公共错误码 -----*/
		case 103500:
			resultString = ResString.str_result_string_sec_register_user_in_blacklist_code;
			break;
		case 103501:
			resultString = ResString.str_result_string_sec_changepass_user_in_blacklist_code;
			break;
		case 103502:
			resultString = ResString.str_result_string_sec_resetpass_user_in_blacklist_code;
			break;
		case 103503:
			resultString = ResString.str_result_string_sec_login_user_in_blacklist_code;
			break;

		/* ------ 103xx800公共错误码 -----*/
		case 103801:
			resultString = ResString.str_result_string_at_mobile_number_error;
			break;
		case 103802:
			resultString = ResString.str_result_string_at_mobile_number_not_register;
			break;
		case 103803:
			resultString = ResString.str_result_string_at_request_timeout;
			break;
		case 103804:
			resultString = ResString.str_result_string_at_user_affirm;
			break;
		case 103805:
			resultString = ResString.str_result_string_at_user_cancel;
			break;
		case 103806:
			resultString = ResString.str_result_string_at_sourceid_error;
			break;
		case 103807:
			resultString = ResString.str_result_string_at_user_no_online;
			break;
		case 103808:
			resultString = ResString.str_result_string_at_user_no_affirm;
			break;
		case 103809:
			resultString = ResString.str_result_string_at_msg_send_fail;
			break;
		case 103899:
			resultString = ResString.str_result_string_at_other_error;
			break;
		
		case 103901:
			resultString = ResString.str_result_sms_extend_limit_error;
			break;	
		
		case 104101:
			resultString = ResString.str_result_passid_error;
			break;
		case 104102:
			resultString = ResString.str_result_msisdn_error;
			break;
		case 104103:
			resultString = ResString.str_result_email_error;
			break;
		case 104104:
			resultString = ResString.str_result_nicname_error;
			break;
		case 104105:
			resultString = ResString.str_result_authtype_error;
			break;
		case 104106:
			resultString = ResString.str_result_enc_algorithm_idendtify_error;
			break;
		case 104107:
			resultString = ResString.str_result_sim_authtype_error;
			break;
		case 104108:
			resultString = ResString.str_result_code_format_error;
			break;
		case 104109:
			resultString = ResString.str_result_operattion_error;
			break;
		case 104110:
			resultString = ResString.str_result_transaction_id_error;
			break;
		case 104111:
			resultString = ResString.str_result_quick_auth_result_error;
			break;
		case 104112:
			resultString = ResString.str_result_url_error;
			break;
		case 104113:
			resultString = ResString.str_result_verification_type_error;
			break;
		case 104114:
			resultString = ResString.str_result_reset_type_error;
			break;
		case 104115:
			resultString = ResString.str_result_token_format_error;
			break;
		case 104120:
			resultString = ResString.str_result_header_msg_error;
			break;
		case 104121:
			resultString = ResString.str_result_sim_sms_length_error;
			break;
		case 104122:
			resultString = ResString.str_result_sim_auth_unnormal_phonestatus;
			break;
		case 104199:
			resultString = ResString.str_result_other_format_error;
			break;
		case 104201:
			resultString = ResString.str_result_token_invalidate_no_exist;
			break;
		case 104202:
			resultString = ResString.str_result_online_userinfo_no_exist;
			break;
		case 104203:
			resultString = ResString.str_result_sim_no_ability;
			break;
		case 104204:
			resultString = ResString.str_result_user_already_exist;
			break;
		case 104205:
			resultString = ResString.str_result_no_setting_security_question;
			break;
		case 104206:
			resultString = ResString.str_result_security_question_validate_fail;
			break;
		case 104207:
			resultString = ResString.str_result_over_three_security_question;
			break;
		case 104208:
			resultString = ResString.str_result_security_question_no_exist;
			break;
		case 104209:
			resultString = ResString.str_result_passowrd_validate_fail;
			break;
		case 104210:
			resultString = ResString.str_result_send_sms_fail;
			break;
		case 104211:
			resultString = ResString.str_result_send_email_fail;
			break;
		case 104212:
			resultString = ResString.str_result_auth_code_verification_fail;
			break;
		case 104213:
			resultString = ResString.str_result_password_illegal;
			break;
		case 104214:
			resultString = ResString.str_result_customer_password_validate_fail;
			break;
		case 104215:
			resultString = ResString.str_result_is_implicit_ua;
			break;
		case 104216:
			resultString = ResString.str_result_not_is_ua;
			break;

		default:
			resultString = ResString.str_unknow_error;
		}
		if (resultCode != 102000) {
			this.bundle.putString("resultString", resultString);
		}

		// Several codes share one message, e.g. 102102 and 102220 to 102223 all map to
		// str_network_error.
		if (!TextUtils.isEmpty(data))
			this.bundle.putString("userlist", data);
		if (randomSso > 0L) {
			this.bundle.putLong("randomsso", randomSso);
		}
		dispatchCallback(this.bundle);
	}

	/**
	 * Every answer first starts a new thread running PendingTaskRunner, then calls back. A
	 * RemoteException from the IPC callback is only logged. After a simple callback returns, the
	 * loop is stopped, so a simple-callback caller is served once; if it throws, the thread keeps
	 * running. With no callback set, the result is dropped.
	 */
	private void dispatchCallback(Bundle result) {
		LogUtil.info("starting callback with bundle");

		new Thread(new PendingTaskRunner(this)).start();

		if (this.callback != null) {
			LogUtil.info("callback with normal callback");
			try {
				this.callback.callback(result);
			} catch (RemoteException e) {

				e.printStackTrace();
			}
		} else if (this.simpleCallback != null) {
			LogUtil.info("callback with simple callback");

			try {
				this.simpleCallback.callback(result);
				cancelThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a success reply directly, without calling enableGba. "password" is always written, so
	 * a null argument replaces any password left in the request bundle.
	 */
	final void sendLoginToken(String username, String password, String passid,
			String token, int simId) {
		this.bundle.putInt("resultCode", 102000);
		this.bundle.putString("username", username);
		this.bundle.putString("passid", passid);
		this.bundle.putString("token", token);
		this.bundle.putString("password", password);
		this.bundle.putInt("simId", simId);

		dispatchCallback(this.bundle);
	}

	/**
	 * Chooses the handshake channel from the stored login type and the caller's "logintype".
	 * Stored "disabled" answers 102101. If no match is found and the stored type was "gba", GBA is
	 * disabled, the type is read again, and matching is tried once more. Any remaining failure
	 * answers 102205. The return is "disabled" whenever an answer was already sent.
	 */
	private String chooseLoginChannel() {
		String loginTypeDB = AuthUtils.getLoginType(context);
		String result;
		if ("disabled".equals(loginTypeDB)) {
			sendResult(102101, null, 0L);
			result = "disabled";
		} else {
			result = matchLoginChannel(loginTypeDB);
			if ("disabled".equals(result)) {
				if ("gba".equals(loginTypeDB)) {
					AuthUtils.disableGba();

					// E.g. caller "datasms,mannal" fails against "gba"; if the reread type is
					// "wap", matchLoginChannel then returns "datasms".
					loginTypeDB = AuthUtils.getLoginType(context);
					if ("disabled".equals(loginTypeDB)) {
						sendResult(102101, null, 0L);
						result = "disabled";
					} else {
						result = matchLoginChannel(loginTypeDB);
						if ("disabled".equals(result)) {
							sendResult(102205, null, 0L);
							result = "disabled";
						}
					}
				} else {
					sendResult(102205, null, 0L);
					result = "disabled";
				}
			}
		}
		return result;
	}

	/**
	 * "logintype" is searched by substring, so it must be present; a null value throws, and
	 * run()'s catch answers the packet. If it contains the stored type, that type wins. Otherwise
	 * "wap" falls back to "datasms" then "mannal", and "datasms" to "mannal". "gba" has no
	 * fallback: its inner test repeats the failed one, so it always gives "disabled".
	 */
	final String matchLoginChannel(String loginTypeDB) {
		String loginChannelBD = this.bundle.getString("logintype");
		LogUtil.info("loginChannel is " + loginChannelBD);

		String result;
		if (loginChannelBD.indexOf(loginTypeDB) == -1) {
			if ("gba".equals(loginTypeDB)) {
				if (loginChannelBD.indexOf("gba") != -1)
					result = "gba";
				else {
					result = "disabled";
				}
			} else {
				if ("wap".equals(loginTypeDB)) {
					if (loginChannelBD.indexOf("datasms") != -1)
						result = "datasms";
					else if (loginChannelBD.indexOf("mannal") != -1)
						result = "mannal";
					else
						result = "disabled";
				} else if ("datasms".equals(loginTypeDB)) {
					if (loginChannelBD.indexOf("mannal") != -1)
						result = "mannal";
					else
						result = "disabled";
				} else
					result = "disabled";
			}
		} else
			result = loginTypeDB;
		return result;
	}

	/**
	 * The stored username list is a JSON array string. A substring test skips parsing when the
	 * name cannot be in it. Entries are then removed only on an exact username match, so "138"
	 * does not remove "1380000". An emptied list is saved as "" and the account's key files are
	 * deleted. On a parse error, or with no username, the unchanged list is returned with 102000.
	 */
	private void removeAccount() {
		String oldUserList = AuthUtils.getUsername(context);
		String output = oldUserList;
		String username = this.bundle.getString("username");
		if ((!TextUtils.isEmpty(oldUserList))
				&& (!TextUtils.isEmpty(username))
				&& (oldUserList.indexOf(username) != -1))
			try {
				JSONArray newUserList = new JSONArray();
				JSONArray userList = new JSONArray(oldUserList);
				for (int i = 0; i < userList.length(); i++) {
					JSONObject userObj = userList.getJSONObject(i);
					if (!userObj.optString("username", "").equals(username)) {
						newUserList.put(userObj);
					}
				}

				output = "";
				if (newUserList.length() > 0)
					output = newUserList.toString();
				// 本地注销: 保存新的帐号列表并删除该帐号的KS
				SpStore.putString(context, "username", output);
				KeyHandlerNative.deleteKsFiles(context, username);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		sendResult(102000, output, 0L);
	}

	/**
	 * 102201 tells the caller to log in manually; data, if not empty, goes out as "userlist".
	 */
	final void startManualLogin(String data) {
		sendResult(102201, data, 0L);
	}

	// 手动登录失败: 返回错误码和已保存的帐号列表, 供再次手动登录
	final void returnManualResult(int resultCode) {
		sendResult(resultCode, AuthUtils.getUsername(context), 0L);
	}

	// 每次返回结果后在独立线程中运行
	synchronized void processPendingHandledLoginData() {
		checkNewVersion();
	}

	/**
	 * A failed IMSI read gives 102299 with "dualsim" 0, and an empty IMSI gives 102000 with
	 * "dualsim" 0 and no data. A comma plus isDualSim() reports two entries, simId 1 and 2 for
	 * slots 0 and 1, with "dualsim" 2. Otherwise one entry with simId 0 and "dualsim" 1.
	 */
	private void reportSimInfo() {

		String imsi = null;

		try {
			imsi = GbaHelper.getImsi(context);
		} catch (Exception e) {
			LogUtil.info("WARN: read phone state privilidge not granted...");

			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102299);
			dispatchCallback(bundle);
			return;
		}

		LogUtil.info("imsi: " + imsi);
		if (TextUtils.isEmpty(imsi)) {
			bundle.putInt("dualsim", 0);
			bundle.putInt("resultCode", 102000);
			dispatchCallback(bundle);
			return;
		}

		JSONArray jsonArray = new JSONArray();

		JSONObject jsonObject;
		if (imsi.contains(",")) {
			DualsimBase manager = GbaHelper.getDualsimManager(context);

			if (manager.isDualSim()) {
				try {
					for (int i = 0; i < 2; i++) {
						jsonObject = new JSONObject();

						jsonObject.put("simId", i + 1);

						if (i == 0) {
							jsonObject.put("imsi", manager.getImsi1());
							jsonObject.put("imei", manager.getImei1());
						} else {
							jsonObject.put("imsi", manager.getImsi2());
							jsonObject.put("imei", manager.getImei2());
						}

						jsonObject.put("simState", manager.getSimState(i));
						jsonObject.put("phoneType", manager.getPhoneType(i));
						jsonObject.put("networkType", manager.getNetworkType(i));
						jsonObject.put("callState", manager.getCallState(i));

						jsonArray.put(jsonObject);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				bundle.putInt("dualsim", 2);
				bundle.putInt("resultCode", 102000);
				bundle.putString("dualsimData", jsonArray.toString());
				dispatchCallback(bundle);

				return;
			}
		}

		// Also reached when the IMSI has a comma but the manager does not report a dual SIM.
		jsonObject = new JSONObject();

		try {
			jsonObject.put("simId", 0);
			SingleSimManager manager = SimManagerFactory.getSingleSimManager(context);
			jsonObject.put("imsi", manager.getImsi());
			jsonObject.put("imei", manager.getImei());
			jsonObject.put("simState", manager.getSimState());
			jsonObject.put("phoneType", manager.getPhoneType());
			jsonObject.put("networkType", manager.getNetworkType());
			jsonObject.put("callState", manager.getCallState());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		jsonArray.put(jsonObject);
		LogUtil.debug(jsonObject.toString());

		bundle.putInt("dualsim", 1);
		bundle.putInt("resultCode", 102000);
		bundle.putString("dualsimData", jsonArray.toString());
		dispatchCallback(bundle);
	}

	// 每天最多检查一次新版本
	void checkNewVersion() {
		// A missing value reads as "" and goes to isToday as is; this method does not save the
		// check time itself.
		String lastCheckTime = SpStore.getString(context, "lastCheckTime", "");
		LogUtil.debug("last check time: " + lastCheckTime);
		if (GbaHelper.isToday(lastCheckTime)) {
			LogUtil.debug("last new version check time is today, skip this...");
		} else {
			String appId = bundle.getString("appid");
			new UpgradeRequest(context, appId).send(new UpdateCheckCallback(this));
		}
	}

	@Override
	public void run() {
		LogUtil.info("BusinessThread start.");
		while (this.running) {
			try {
				SsoPacket ssoPacket = packetQueue.take();
				bundle = ssoPacket.getBundle();
				callback = ssoPacket.getCallback();
				simpleCallback = ssoPacket.getSimpleCallback();

				int command = this.bundle.getInt("commandid");
				if (command >= 0) {
					LogUtil.info("commandid = " + command);

					boolean enLog = this.bundle.getBoolean("logEnabled",
							LogUtil.isEnabled());
					// "logEnabled" false turns logging off for this and later packets; nothing
					// here turns it back on.
					if (!enLog) {
						LogUtil.disable();
					}

					String sdkVersion = this.bundle.getString("sdkVersion");
					LogUtil.info("excuteVersionCheck() sdkVersion: " + sdkVersion);
					// Requests without sdkVersion get "isdefault" false and "showuname" set to the
					// username. For command 8 the username is blanked, so removeAccount leaves the
					// list unchanged and just returns it.
					if (sdkVersion == null || sdkVersion.length() <= 0) {
						LogUtil.info("++++++++++OLD VERSION : starting process... ");

						bundle.putBoolean("isdefault", false);
						String userName = bundle.getString("username");
						if (!TextUtils.isEmpty(userName)) {
							bundle.putString("showuname", userName);
						}

						int commandid = this.bundle.getInt("commandid");
						LogUtil.info("excuteVersionCheck(), commandid = "
								+ commandid);

						switch (commandid) {
						case 8: // 注销
							this.bundle.putString("username", "");
						}
					}

					this.dispatchCommand(command);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// the caller still gets an answer, unless answering is what failed
				try {
					sendResult(102299, null, 0L);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the context and prepares the native key handler before the thread begins taking
	 * packets; plain start() would leave context null.
	 */
	public void start(Context context) {
		this.context = context;
		// 启动前先初始化本地密钥处理
		KeyHandlerNative.loadNativeLib(context);
		KeyHandlerNative.init();
		start();
	}
}
