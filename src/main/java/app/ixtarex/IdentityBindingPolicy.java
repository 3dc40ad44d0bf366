/*
 * Pure checks on a JSON identity object that decide whether a game subject may be bound to an
 * account. In conflicts, each key of the identity is an account key whose object may hold a
 * "game_identity_subject" and "pokemod" or "pgsharp" claims with an "id". previouslyLinked reads
 * those provider claims directly from the object it is given.
 */
package app.ixtarex;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure account-binding rules. */
final class IdentityBindingPolicy {
  static boolean completedRaid(String event, String raidId, String subjectId) {
    // The non-empty check stops two empty ids from counting as a completed raid.
    return "raid_completed".equals(event)
        && !raidId.isEmpty()
        && raidId.equals(subjectId);
  }

  /** True when a provider claim in the identity carries the given id. */
  static boolean previouslyLinked(JSONObject identity, String thisSubjectId) {
    if (identity == null) return false;
    for (String provider : new String[] {"pokemod", "pgsharp"}) {
      JSONObject claim = identity.optJSONObject(provider);
      if (claim != null
          && !thisSubjectId.isEmpty()
          && thisSubjectId.equals(claim.optString("id"))) return true;
    }
    return false;
  }

  static boolean conflicts(
      JSONObject identity,
      String accountKey,
      String thisSubjectId,
      String submittedId) throws JSONException {
    for (Iterator<String> keys = identity.keys(); keys.hasNext(); ) {
      String existingKey = keys.next();
      JSONObject entry = identity.getJSONObject(existingKey);
      // Another account already holds the submitted subject, which is a conflict.
      if (!existingKey.equals(accountKey) && submittedId.equals(entry.optString("game_identity_subject"))) return true;
      for (String provider : new String[] {"pokemod", "pgsharp"}) {
        JSONObject claim = entry.optJSONObject(provider);
        String claimId = claim == null ? "" : claim.optString("id");
        if (claimId.isEmpty()) continue;
        boolean sameAccount = existingKey.equals(accountKey);
        boolean sameClaim = claimId.equals(thisSubjectId);
        // For this account, any claim id other than thisSubjectId conflicts. For other accounts, a
        // claim equal to thisSubjectId conflicts. For example, account B holding the claim "7"
        // while A submits "7" returns true.
        if (sameAccount ? !sameClaim : sameClaim) return true;
      }
    }
    return false;
  }

}
