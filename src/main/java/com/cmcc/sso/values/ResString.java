/*
 * Holds the component's result texts as string constants, grouped by result code range. The
 * constants carry only text, not the codes themselves. Many texts are close in wording across
 * groups and a few are identical, so a new text should be checked against the others before it is
 * added.
 */
package com.cmcc.sso.values;

/**
 * Result texts that BusinessThread.sendResult puts in "resultString".
 */
public final class ResString {
    // 102xxx: client-side results
    public static final String str_network_disable = "Network unavailable";
    public static final String str_network_error = "Network error";
    public static final String str_network_no_support = "Network not supported";
    /**
     * Close in wording to str_result_string_user_no_exist; the word "Selected" is what tells the
     * two apart.
     */
    public static final String str_selected_user_no_exist = "Selected user does not exist";
    public static final String str_autologin_failed = "Auto login failed";
    public static final String str_check_appsign_failed = "App signature check failed";
    public static final String str_input_param_error = "Invalid input parameters";
    /**
     * Reports that a token request is already running, rather than reporting that one failed.
     */
    public static final String str_gettoken_running = "Token request in progress";
    public static final String str_sipapp_no_support = "SIP app not supported";
    /**
     * This is one of four send-failure texts, along with str_result_string_sendmsg_error,
     * str_result_string_at_msg_send_fail and str_result_send_sms_fail.
     */
    public static final String str_data_sms_failed = "Data SMS failed";
    public static final String str_app_password_isnull = "App password is empty";
    public static final String str_not_master_phone = "Not the master phone";
    public static final String str_response_not_compat = "Incompatible response";
    public static final String str_result_double_sim = "Dual SIM detected";
    /**
     * Close to str_result_string_at_user_cancel; only the word "login" tells them apart.
     */
    public static final String str_user_cancellogin = "User cancelled login";

    // 1031xx: authentication results
    public static final String str_result_string_sign_validate_fail = "Signature validation failed";
    public static final String str_result_string_sign_auth_fail = "Signature authentication failed";
    /**
     * Differs from str_result_string_cache_userno_exist only by the word "Cached".
     */
    public static final String str_result_string_user_no_exist = "User does not exist";
    public static final String str_result_string_no_support_auth = "Auth type not supported";
    /**
     * Close to str_result_passowrd_validate_fail and str_result_string_userpwd_error, which also
     * report a rejected password.
     */
    public static final String str_result_string_error_password = "Wrong password";
    public static final String str_result_string_error_username = "Wrong username";
    public static final String str_result_string_random_exist = "Random code already exists";
    public static final String str_result_string_sms_password_error = "Wrong SMS password";
    public static final String str_result_string_sms_password_expire_error = "SMS password expired";
    public static final String str_result_string_rand_error = "Random code error";
    public static final String str_result_string_wapip_error = "WAP IP error";
    public static final String str_result_string_req_error = "Request error";
    /**
     * Other token texts are str_result_token_format_error and
     * str_result_token_invalidate_no_exist, so each token failure keeps its own wording.
     */
    public static final String str_result_string_token_validate_error = "Token validation failed";
    public static final String str_result_string_ks_expire_error = "Ks expired";
    /**
     * The SIP group repeats this text with a "SIP" prefix in str_result_string_sip_ks_not_exist.
     */
    public static final String str_result_string_ks_no_exist = "Ks does not exist";
    public static final String str_result_string_tv_sqn_error = "SQN check error";
    /**
     * Close to str_result_string_mac_invalid in the 1034xx group.
     */
    public static final String str_result_string_mac_error = "MAC error";
    public static final String str_result_string_appid_no_exist = "App ID does not exist";
    public static final String str_result_string_clientauth_not_exist = "Client auth does not exist";
    public static final String str_result_string_passid_not_exist = "Pass ID does not exist";
    /**
     * str_result_string_btid_no_exist means the same in other words, and
     * str_result_string_sip_btid_not_exist adds a "SIP" prefix.
     */
    public static final String str_result_string_btid_not_exist = "B-TID does not exist";
    public static final String str_result_string_redisinfo_noexist_code = "Cached info does not exist";
    public static final String str_result_string_ksnaf_calidate_fail = "Ks_NAF validation failed";
    /**
     * str_result_msisdn_error and str_result_string_at_mobile_number_error are the other
     * phone-number format and check texts.
     */
    public static final String str_result_string_msisdn_format = "Invalid phone number format";
    public static final String str_result_string_mobilenumber_noexist_code = "Phone number does not exist";
    public static final String str_result_string_crt_check_timeout = "Certificate check timed out";
    /**
     * Same meaning as str_result_string_btid_not_exist with different wording; only the wording
     * distinguishes them.
     */
    public static final String str_result_string_btid_no_exist = "B-TID not found";
    public static final String str_result_string_msgtype = "Invalid message type";
    public static final String str_result_string_oldpwd_cannotbe_newpwd = "New password same as old";
    public static final String str_result_string_password_too_simple = "Password too simple";
    public static final String str_result_string_register_user = "User already registered";
    public static final String str_result_string_sourceid_ilegal_code = "Illegal source ID";
    public static final String str_result_string_nickname_ilegal = "Illegal nickname";
    /**
     * The 1041xx group has the shorter str_result_email_error for a similar failure.
     */
    public static final String str_result_string_email_ilegal = "Illegal email address";

    // 1032xx: server-side results
    public static final String str_result_string_dm_error = "DM error";
    /**
     * Paired in wording with str_result_string_encryption in the 1034xx group.
     */
    public static final String str_result_string_sbdec_error = "Decryption error";
    public static final String str_result_string_cache_userno_exist = "Cached user does not exist";
    public static final String str_result_string_cache_rand_no_exist = "Cached random code missing";
    public static final String str_result_string_service_error = "Service error";
    public static final String str_result_string_sec_error = "Security check error";
    public static final String str_result_string_sendmsg_error = "Failed to send message";
    public static final String str_result_string_interface_error = "Interface error";
    public static final String str_result_string_synpasswd_error = "Password sync failed";
    public static final String str_result_string_changepwd_error = "Password change failed";
    /**
     * Catch-all text of this group; str_result_string_at_other_error and
     * str_result_other_format_error are the catch-alls of other groups and keep distinct wording.
     */
    public static final String str_result_string_other_error = "Other error";
    public static final String str_result_string_validatauser_error = "User validation failed";
    public static final String str_result_string_old_password = "Wrong old password";
    /**
     * Identical text to str_result_user_already_exist, so the text alone cannot show which of the
     * two results occurred.
     */
    public static final String str_result_string_user_exist_error = "User already exists";
    public static final String str_result_string_userpwd_error = "Wrong username or password";
    /**
     * The first of three random-code texts: timed out, wrong, and missing.
     */
    public static final String str_result_check_random_timeout = "Random code timed out";
    public static final String str_result_check_random_error = "Wrong random code";
    public static final String str_result_check_random_noexist = "Random code does not exist";

    // 1033xx: SIP results
    public static final String str_result_string_sip_success_code = "SIP request succeeded";
    public static final String str_result_string_sip_token_check_failed = "SIP token check failed";
    public static final String str_result_string_sip_user_exist = "SIP user already exists";
    public static final String str_result_string_sip_getpass_user_not_exist = "Password retrieval user not found";
    public static final String str_result_string_sip_off_user_not_exist = "Account to close not found";
    public static final String str_result_string_sip_openaccount_username = "Invalid account opening username";
    public static final String str_result_string_sip_getpass_username_notnull = "Password retrieval username required";
    public static final String str_result_string_sip_off_username_notnull = "Account closing username required";
    public static final String str_result_string_sip_username = "Invalid SIP username";
    public static final String str_result_string_sip_opertype_null = "SIP operation type empty";
    public static final String str_result_string_sip_sourceid_not_exist = "SIP source ID does not exist";
    public static final String str_result_string_sip_btid_not_exist = "SIP B-TID does not exist";
    public static final String str_result_string_sip_ks_not_exist = "SIP Ks does not exist";
    public static final String str_result_string_sip_sys_error = "SIP system error";

    // 1034xx: request and system results
    public static final String str_result_string_authorization_null = "Authorization is empty";
    public static final String str_result_string_signature_null = "Signature is empty";
    public static final String str_result_string_authway_invalid = "Invalid auth method";
    public static final String str_result_string_default_register_user = "Default registered user";
    public static final String str_result_string_encryption = "Encryption error";
    public static final String str_result_string_msisdn_isnull = "Phone number is empty";
    public static final String str_result_string_datamsg_isnull = "Data message is empty";
    public static final String str_result_string_exist = "Already exists";
    public static final String str_result_string_sourceid_upper_limit = "Source ID limit reached";
    /**
     * Paired with str_result_string_qurey_invalid: this one is for an empty query, that one for an
     * invalid query.
     */
    public static final String str_result_string_query_null = "Query is empty";
    public static final String str_result_string_mac_invalid = "Invalid MAC";
    public static final String str_result_string_qurey_invalid = "Invalid query";
    public static final String str_result_string_sys_reqest_null = "System request is empty";
    public static final String str_result_string_sys_runtime_exception = "System runtime exception";
    public static final String str_result_string_sys_parameter_validate_failed = "Parameter validation failed";

    // 1035xx: blacklist results
    public static final String str_result_string_sec_register_user_in_blacklist_code = "User blacklisted for registration";
    public static final String str_result_string_sec_changepass_user_in_blacklist_code = "User blacklisted for password change";
    public static final String str_result_string_sec_resetpass_user_in_blacklist_code = "User blacklisted for password reset";
    /**
     * The last of four blacklist texts, one each for register, password change, password reset and
     * login.
     */
    public static final String str_result_string_sec_login_user_in_blacklist_code = "User blacklisted for login";

    // 1038xx / 1039xx: confirmation and SMS results
    public static final String str_result_string_at_mobile_number_error = "Wrong phone number";
    public static final String str_result_string_at_mobile_number_not_register = "Phone number not registered";
    public static final String str_result_string_at_request_timeout = "Request timed out";
    public static final String str_result_string_at_user_affirm = "User confirmed";
    /**
     * Close to str_user_cancellogin, which names the login.
     */
    public static final String str_result_string_at_user_cancel = "User cancelled";
    public static final String str_result_string_at_sourceid_error = "Source ID error";
    public static final String str_result_string_at_user_no_online = "User not online";
    public static final String str_result_string_at_user_no_affirm = "User did not confirm";
    public static final String str_result_string_at_msg_send_fail = "Message sending failed";
    /**
     * This group's catch-all, worded apart from str_result_string_other_error.
     */
    public static final String str_result_string_at_other_error = "Other confirmation error";
    public static final String str_result_sms_extend_limit_error = "SMS limit exceeded";

    // 1041xx: format results
    public static final String str_result_passid_error = "Invalid pass ID";
    /**
     * Differs from str_result_string_msisdn_format only by the word "format".
     */
    public static final String str_result_msisdn_error = "Invalid phone number";
    public static final String str_result_email_error = "Invalid email";
    /**
     * str_result_string_nickname_ilegal reports a similar failure with "Illegal" instead of
     * "Invalid".
     */
    public static final String str_result_nicname_error = "Invalid nickname";
    /**
     * Close to str_result_string_no_support_auth and str_result_sim_authtype_error.
     */
    public static final String str_result_authtype_error = "Invalid auth type";
    public static final String str_result_enc_algorithm_idendtify_error = "Invalid encryption algorithm ID";
    public static final String str_result_sim_authtype_error = "Invalid SIM auth type";
    public static final String str_result_code_format_error = "Invalid code format";
    public static final String str_result_operattion_error = "Invalid operation";
    public static final String str_result_transaction_id_error = "Invalid transaction ID";
    public static final String str_result_quick_auth_result_error = "Invalid quick auth result";
    public static final String str_result_url_error = "Invalid URL";
    public static final String str_result_verification_type_error = "Invalid verification type";
    public static final String str_result_reset_type_error = "Invalid reset type";
    public static final String str_result_token_format_error = "Invalid token format";
    public static final String str_result_header_msg_error = "Invalid message header";
    public static final String str_result_sim_sms_length_error = "Invalid SIM SMS length";
    public static final String str_result_sim_auth_unnormal_phonestatus = "Abnormal phone state for SIM auth";
    /**
     * Catch-all of the format group.
     */
    public static final String str_result_other_format_error = "Other format error";

    // 1042xx: account results
    public static final String str_result_token_invalidate_no_exist = "Token invalid or missing";
    public static final String str_result_online_userinfo_no_exist = "Online user info not found";
    public static final String str_result_sim_no_ability = "SIM not capable";
    /**
     * Identical text to str_result_string_user_exist_error in the 1032xx group.
     */
    public static final String str_result_user_already_exist = "User already exists";
    public static final String str_result_no_setting_security_question = "No security question set";
    public static final String str_result_security_question_validate_fail = "Security answer check failed";
    /**
     * The count of three is part of the text.
     */
    public static final String str_result_over_three_security_question = "More than three security questions";
    public static final String str_result_security_question_no_exist = "Security question not found";
    public static final String str_result_passowrd_validate_fail = "Password validation failed";
    /**
     * str_result_string_sendmsg_error and str_result_string_at_msg_send_fail are other
     * send-failure texts.
     */
    public static final String str_result_send_sms_fail = "Failed to send SMS";
    public static final String str_result_send_email_fail = "Failed to send email";
    public static final String str_result_auth_code_verification_fail = "Verification code check failed";
    /**
     * Related to str_result_string_password_too_simple, which names a specific reason.
     */
    public static final String str_result_password_illegal = "Illegal password";
    public static final String str_result_customer_password_validate_fail = "Customer password check failed";
    /**
     * Paired with str_result_not_is_ua, which follows.
     */
    public static final String str_result_is_implicit_ua = "Implicit UA user";
    public static final String str_result_not_is_ua = "Not a UA user";

    /**
     * Sits outside every code-range group above.
     */
    public static final String str_unknow_error = "Unknown error";
}
