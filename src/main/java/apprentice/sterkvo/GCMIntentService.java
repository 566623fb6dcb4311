/*
 * Connects the app to the shared base intent service and hands a sender id to that service's
 * constructor.
 */
package apprentice.sterkvo;

import com.ralnovio.RalnovioGCMIntentService;

public class GCMIntentService extends RalnovioGCMIntentService {
	public GCMIntentService() {
		super("");
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}
}
