/*
 * Stand-in for the app store's in-app billing: every purchase answers "not purchased". Only a
 * test's own call to setAnswerPaid makes it answer "purchased"; the app never calls it.
 */
package billing;

import android.app.Activity;

public class PurchaseService {
    public interface Listener {
        void onPurchaseFinished(boolean purchased);
    }

    private static boolean answerPaid;

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void purchase(Activity activity, String productId, Listener listener) {
        listener.onPurchaseFinished(answerPaid);
    }
}
