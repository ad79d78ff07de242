package fr.raldario.thuit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import fr.raldario.thuit.R;
import labserver.LaboratoryServer;

/**
 * Runs the app in its host, Robolectric: starts the laboratory server stand-in, launches the
 * manifest's launcher activity, logs in with the stand-in's sampler and saves pictures of the
 * screens in target/login.png, target/appointments.png and target/record.png (the first row's
 * record, opened as the list does). Not a test of the normal run (its name is not a test's):
 * mvn -B -o test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppRun {

    private static void picture(Activity pActivity, String pFile) throws IOException {
        View root = pActivity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(pFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Test
    public void run() throws Exception {
        try (LaboratoryServer server = new LaboratoryServer(0)) {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity login = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            LoginActivityTest.login(login, server, "thuit2024");
            LoginActivityTest.await(login::isFinishing);
            picture(login, "target/login.png");

            Activity appointments = Robolectric.buildActivity(AppointmentsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            RecyclerView list = appointments.findViewById(R.id.appointments_list);
            LoginActivityTest.await(() -> list.getChildCount() > 0);
            picture(appointments, "target/appointments.png");

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Activity record = Robolectric.buildActivity(AppointmentActivity.class, shadowOf(appointments).getNextStartedActivity()).setup().get();
            picture(record, "target/record.png");
        }
    }
}
