/*
 * Holds one static LunaTokenManager shared across the JVM. HSMLogin fetches it, prints to standard
 * output the slot count and the label of each slot that holds a token, then logs in with the
 * partition password. ShowFreeObjectSpace and HSMLogout use the same field, so they need HSMLogin
 * to have run first, because the field is null until then. Errors are printed and rethrown
 * unchanged.
 */
package co.com.sc.pki.keystore.common.implementations.hsm.luna.core;

import com.chrysalisits.crypto.LunaTokenManager;

class HSMManager {

	public static LunaTokenManager tokenManager = null;

	public static void HSMLogin(String partitionPassword) throws Exception {

		// get the Luna Token Manager class instance.
		tokenManager = LunaTokenManager.getInstance();

		try {
			System.out.println("Number of Slots: " + tokenManager.GetNumberOfSlots());

			// Loop Through Slots and list the token labels

			for (int i = 1; i < tokenManager.GetNumberOfSlots() + 1; i++) {
				if (tokenManager.IsTokenPresent(i)) {
					String tokenlabel = tokenManager.GetTokenLabel(i);
					System.out.println("Slot: " + i + " Token Label: " + tokenlabel);
				}
			}

			System.out.println();

		} catch (Exception e) {
			System.out.println("Exception - " + e.getMessage());
			throw e;
		}

		try {
			// Login.
			tokenManager.Login(partitionPassword);
		} catch (Exception e) {
			System.out.println("Exception during Login - " + e.getMessage());
			throw e;
		}
	}

	public static void ShowFreeObjectSpace() throws Exception {
		// Show Free Object Space.
		try {
			System.out.println("Number of Objects stored on HSM currently - " + tokenManager.getCurrentObjectCount());
			System.out.println("Max number of objects the HSM will hold   - " + tokenManager.getMaxObjectCount());
		} catch (Exception e) {
			System.out.println("Exception while getting HSM free object status" + e.getMessage());
			throw e;
		}
	}

	public static void HSMLogout() {
		tokenManager.Logout();
	}

}
