/*
 * Re-arms trip alarms on each received broadcast; if arming throws, notice 901 asks the user to
 * reopen the app.
 */
package br.com.pelnero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i){ try { TripReceiver.arm(c); } catch (Exception ignored) { TripService.notice(c, 901, "Reabra o Meu Percurso para reativar os alarmes."); } }
}
