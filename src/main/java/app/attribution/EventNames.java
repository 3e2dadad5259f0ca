/*
 * Event builder with the same constructors as BaseEvent, plus a shared static table from
 * constant-style keys to lowercase event names. Each name in the table has exactly three lowercase
 * parts joined by underscores, so using one as the name passes the pattern check in
 * BaseEvent.build without a warning. The constructors do not consult the table.
 */
package app.attribution;

import java.util.HashMap;
import java.util.Map;

public class EventNames extends BaseEvent {

    /**
     * The table is filled once in the static block when the class loads.
     */
    public static final Map<String, String> eventNames = new HashMap<String, String>();

    /**
     * The name must be non-empty, or BaseEvent throws IllegalArgumentException.
     */
    public EventNames(String name) {
        super(name);
    }

    public EventNames(String name, String namespace) {
        super(name, namespace);
    }

    public EventNames(String name, String namespace, String event) {
        super(name, namespace, event);
    }

    /**
     * The fourth argument becomes the action in BaseEvent, not the numeric value, which stays at
     * 1.0 until setValue is called.
     */
    public EventNames(String name, String namespace, String event, String value) {
        super(name, namespace, event, value);
    }

    static {
        // EVENT_AD_*
        eventNames.put("EVENT_AD_VIDEO_STARTED", "ad_video_started");
        // Ad entries use "ad" as the first part.
        eventNames.put("EVENT_AD_CARD_CLICKED", "ad_card_clicked");
        eventNames.put("EVENT_AD_VIDEO_COMPLETED", "ad_video_completed");
        eventNames.put("EVENT_AD_CARD_CLOSED", "ad_card_closed");
        // APP_STORE in a key becomes the single part "appstore", so the name keeps three parts.
        eventNames.put("EVENT_AD_APP_STORE_LAUNCHED", "ad_appstore_launched");
        eventNames.put("EVENT_AD_APP_INSTALLED", "ad_app_installed");

        // EVENT_APP_*
        eventNames.put("EVENT_APP_RESOURCE_SINK", "app_resource_sink");
        // The last part names the direction: sink or source.
        eventNames.put("EVENT_APP_RESOURCE_SOURCE", "app_resource_source");

        // EVENT_IN_APP_PURCHASE_*
        eventNames.put("EVENT_IN_APP_PURCHASE_PAGE_SHOWN", "inapppurchase_page_shown");
        // IN_APP_PURCHASE collapses to "inapppurchase" to stay one part.
        eventNames.put("EVENT_IN_APP_PURCHASE_OPTION_CLICKED", "inapppurchase_option_clicked");
        eventNames.put("EVENT_IN_APP_PURCHASE_OPTION_REQUESTED", "inapppurchase_option_requested");

        // EVENT_OFFERWALL_*
        eventNames.put("EVENT_OFFERWALL_PAGE_SHOWN", "offerwall_page_shown");
        // Offerwall entries mirror the ad ones for store launch and install.
        eventNames.put("EVENT_OFFERWALL_APP_CLICKED", "offerwall_app_clicked");
        eventNames.put("EVENT_OFFERWALL_DIALOG_SHOWN", "offerwall_dialog_shown");
        eventNames.put("EVENT_OFFERWALL_DIALOG_POSITIVE", "offerwall_dialog_positive");
        eventNames.put("EVENT_OFFERWALL_DIALOG_NEGATIVE", "offerwall_dialog_negative");
        eventNames.put("EVENT_OFFERWALL_APP_STORE_LAUNCHED", "offerwall_appstore_launched");
        eventNames.put("EVENT_OFFERWALL_APP_INSTALLED", "offerwall_app_installed");

        // EVENT_PROGRESSION_*
        eventNames.put("EVENT_PROGRESSION_LEVEL_STARTED", "progression_level_started");
        // Level outcomes share the "progression_level" prefix.
        eventNames.put("EVENT_PROGRESSION_LEVEL_FINISHED", "progression_level_finished");
        eventNames.put("EVENT_PROGRESSION_LEVEL_FAILED", "progression_level_failed");

        // EVENT_REGISTRATION_*
        eventNames.put("EVENT_REGISTRATION_PROCESS_STARTED", "registration_process_started");
        // Terms of service steps share the "registration_tos" prefix.
        eventNames.put("EVENT_REGISTRATION_TOS_SHOWN", "registration_tos_shown");
        eventNames.put("EVENT_REGISTRATION_TOS_ACCEPTED", "registration_tos_accepted");
        eventNames.put("EVENT_REGISTRATION_TOS_DECLINED", "registration_tos_declined");
        // Multiword steps lose their inner underscores, as LOGIN_METHOD becomes "loginmethod".
        eventNames.put("EVENT_REGISTRATION_LOGIN_METHOD_SELECTED", "registration_loginmethod_selected");
        // PROVIDER_AUTHORIZATION becomes "providerauthorization".
        eventNames.put("EVENT_REGISTRATION_PROVIDER_AUTHORIZATION_STARTED", "registration_providerauthorization_started");
        eventNames.put("EVENT_REGISTRATION_PROVIDER_AUTHORIZATION_FINISHED", "registration_providerauthorization_finished");
        // AGE_GENDER becomes "agegender".
        eventNames.put("EVENT_REGISTRATION_AGE_GENDER_REQUESTED", "registration_agegender_requested");
        eventNames.put("EVENT_REGISTRATION_AGE_GENDER_GIVEN", "registration_agegender_given");
        eventNames.put("EVENT_REGISTRATION_PROCESS_FINISHED", "registration_process_finished");

        // EVENT_SESSION_TRACKING_* || EVENT_SESSION_*
        eventNames.put("EVENT_SESSION_TRACKING_START", "session_tracking_start");
        // Session tracking entries keep "tracking" as the middle part, as in
        // "session_tracking_end".
        eventNames.put("EVENT_SESSION_TRACKING_END", "session_tracking_end");
        eventNames.put("EVENT_SESSION_TRACKING_DURATION", "session_tracking_duration");
        eventNames.put("EVENT_SESSION_TRACKING_SWITCH", "session_tracking_switch");
        // The other session entries put the object in the middle part, as "app" in
        // "session_app_open".
        eventNames.put("EVENT_SESSION_APP_OPEN", "session_app_open");
        eventNames.put("EVENT_SESSION_LOADING_FINISHED", "session_loading_finished");
        eventNames.put("EVENT_SESSION_SCREEN_SHOWN", "session_screen_shown");
        eventNames.put("EVENT_SESSION_NOTIFICATION_SHOWN", "session_notification_shown");
        eventNames.put("EVENT_SESSION_NOTIFICATION_CLICKED", "session_notification_clicked");
        eventNames.put("EVENT_SESSION_DIALOG_SHOWN", "session_dialog_shown");
        eventNames.put("EVENT_SESSION_DIALOG_POSITIVE", "session_dialog_positive");
        eventNames.put("EVENT_SESSION_DIALOG_NEGATIVE", "session_dialog_negative");
        eventNames.put("EVENT_SESSION_DIALOG_NEUTRAL", "session_dialog_neutral");
        eventNames.put("EVENT_SESSION_BUTTON_CLICKED", "session_button_clicked");

        // EVENT_USAGE_*
        eventNames.put("EVENT_USAGE_PERMISSION_REQUIRED", "usage_permission_required");
        // Usage entries split into "permission" and "request" middle parts.
        eventNames.put("EVENT_USAGE_REQUEST_SHOWN", "usage_request_shown");
        eventNames.put("EVENT_USAGE_REQUEST_ACCEPTED", "usage_request_accepted");
        eventNames.put("EVENT_USAGE_REQUEST_DECLINED", "usage_request_declined");
        eventNames.put("EVENT_USAGE_PERMISSION_GIVEN", "usage_permission_given");
    }
}
