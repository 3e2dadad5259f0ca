/*
 * Device form factor whose toJSON gives the lower-case wire string; the default branch throws
 * JSONException for any unmapped constant.
 */
package app.attribution;

import org.json.JSONException;

enum DeviceType {
    PHONE,
    TABLET;

    public String toJSON() throws JSONException {
        switch (this) {
            case PHONE:
                return "phone";
            case TABLET:
                return "tablet";
            default:
                throw new JSONException("unhandled enum case " + this);
        }
    }
  }
