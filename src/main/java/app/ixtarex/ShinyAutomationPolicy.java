/*
 * Decides whether stored automation state and the camera's state belong to one session; a null
 * camera id never matches.
 */
package app.ixtarex;

/** True only when both sides name the same non-empty user id and the same generation. */
final class ShinyAutomationPolicy {
	static boolean sameSession(String storedUserId, long storedGeneration,
	                           String cameraUserId, long cameraGeneration) {
		return storedUserId != null && !storedUserId.isEmpty()
			&& storedUserId.equals(cameraUserId)
			&& storedGeneration == cameraGeneration;
	}
}
