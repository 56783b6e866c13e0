/*
 * Covers the start of the app. Application start launches BackendService, and a guest's start
 * screen shows labels taken from the server's language pages, each button opening its screen. Back
 * asks whether to leave, a boot broadcast starts the service again, and destroying the service
 * shuts its scheduled executor. startedService reads the queue of services started through the
 * application's shadow.
 */
package com.tordefen.datingpro;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.backend.BackendService;
import com.tordefen.datingpro.modules.users.LoginActivity;
import com.tordefen.datingpro.modules.users.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {

    private static String startedService() {
        // getNextStartedService removes the intent from the queue, so each call returns the next
        // started service.
        return Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void appStartsItsServiceAndAGuestSeesTheStartScreenInTheServersWords() {
        // The service was started while the application was created, before any activity was
        // launched.
        assertEquals(BackendService.class.getName(), startedService());

        StartActivity activity = launch(StartActivity.class);
        // The labels come from the server's language pages, so the test waits for those pages
        // before it reads any text.
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        assertEquals("Create account", ((Button) activity.findViewById(R.id.sign_up)).getText().toString());
        assertEquals("LOG IN", ((TextView) activity.findViewById(R.id.sign_in)).getText().toString());
        assertEquals("Language", ((TextView) activity.findViewById(R.id.language)).getText().toString());

        String[] screens = {RegisterActivity.class.getName(), LoginActivity.class.getName(), LanguageActivity.class.getName()};
        int[] buttons = {R.id.sign_up, R.id.sign_in, R.id.language};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backOnTheFirstScreenAsksToExit() {
        StartActivity activity = launch(StartActivity.class);
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Leave the app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bootStartsTheService() {
        // The queue is cleared first, so the assertion sees only the start caused by the boot
        // broadcast. Idling the main looper delivers that broadcast.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BackendService.class.getName(), startedService());
    }

    @Test
    public void aDestroyedServiceStopsItsSchedule() throws Exception {
        ServiceController<BackendService> service = Robolectric.buildService(BackendService.class).create().startCommand(0, 1);
        // scheduleTaskExecutor is private, so it is read through reflection after destroy to check
        // that the executor is shut down.
        Field executor = BackendService.class.getDeclaredField("scheduleTaskExecutor");
        executor.setAccessible(true);
        service.destroy();
        assertTrue(((ExecutorService) executor.get(service.get())).isShutdown());
    }
}
