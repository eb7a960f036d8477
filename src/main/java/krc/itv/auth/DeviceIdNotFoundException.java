/*
 * IOException subtype with only the default constructor and no message.
 */
package krc.itv.auth;

import java.io.IOException;

public class DeviceIdNotFoundException extends IOException {

}
