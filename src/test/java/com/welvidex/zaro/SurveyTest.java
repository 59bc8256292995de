/*
 * Tests the trip survey. finishTrip confirms trip 1001, saves its document photo through
 * BitacoraFoto, and reopens the inbox, which then starts EncuestaActivity. The stub serves three
 * questions: a rating, a text and a slider. row forces the RecyclerView to lay out so each row's
 * views can be reached. The tests check that every text must be filled, that answers go to the
 * stub's pollAnswers keyed by trip, that a reused row writes only to its new question, and that a
 * slow server blocks neither the survey nor its SOS.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The trip survey: a trip confirmed on the phone and then finished opens it once; its answers are kept per trip. */
public class SurveyTest extends AppTest {

    /** Confirms trip 1001, finishes it with its document (the screen Viajes' last step opens), back to the inbox. */
    private Intent finishTrip() {
        MainActivity main = startRegistered();
        confirmTrip(main);
        // confirmTrip must leave the trip active before the photo step.
        assertEquals("true", session.getPreferencia("viaje_activo"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity foto = Robolectric.buildActivity(BitacoraFoto.class, new Intent(app, BitacoraFoto.class)).setup().get();
        foto.findViewById(R.id.btn_abrir_camara).performClick();
        Intent camera = shadowOf(foto).getNextStartedActivityForResult().intent;
        // The camera intent names its output Uri. Registering bytes for that Uri lets the app read
        // a photo from it without a camera.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(foto).receiveResult(camera, Activity.RESULT_OK, null);
        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(foto::isFinishing);
        // The stub sets the trip's driver status to "7" once the document is saved.
        assertEquals("7", server.state().trip("1001").get("intStatusChofer"));

        // Empties the queue so the inbox's start of the survey is the next started activity.
        shadowOf(app).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notificaciones, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static View row(EncuestaActivity survey, int position) {
        RecyclerView rv = survey.findViewById(R.id.recyclerviewEncuesta);
        // The RecyclerView is not laid out otherwise. A 1080 × 5000 layout binds all three rows,
        // so findViewHolderForAdapterPosition does not return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void answer(EncuestaActivity survey, int position, String text) {
        ((EditText) row(survey, position).findViewById(R.id.textInputMensajeEncuesta)).setText(text);
    }

    /**
     * Ticking "no volver a mostrar" stores Aceptar. A submit with question 2's text empty only
     * shows a toast and sends nothing. The full submit stores ratings and comments per question,
     * returns to the inbox and clears the active trip.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void finishedTripOpensTheSurveyAndItsAnswersAreSaved() {
        Intent opened = finishTrip();
        assertEquals(EncuestaActivity.class.getName(), opened.getComponent().getClassName());
        EncuestaActivity survey = Robolectric.buildActivity(EncuestaActivity.class, opened).setup().get();

        // The notice, with "no volver a mostrar" ticked.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.cbx_noVolverAMostrar)).setChecked(true);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aceptar", session.getPreferencia("encuesta_mostrar_alerta"));

        // Seeded poll: 0 rating, 1 text, 2 slider (default 10). Every question needs its text.
        ((RatingBar) row(survey, 0).findViewById(R.id.ratingBarEncuesta)).setRating(4);
        ((SeekBar) row(survey, 2).findViewById(R.id.seekBar)).setProgress(7);
        answer(survey, 0, "Buena atención");
        answer(survey, 1, "Sin novedad");
        survey.findViewById(R.id.btnEncuesta).performClick();
        // Blocked because question 2 has no text yet; pollAnswers stays empty.
        assertEquals(survey.getString(R.string.toast_llenar_encuesta), ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().pollAnswers.isEmpty());

        answer(survey, 2, "Tramo libre");
        survey.findViewById(R.id.btnEncuesta).performClick();
        waitFor(survey::isFinishing);
        Map<String, Object> saved = server.state().pollAnswers.get(0);
        assertEquals("1001", saved.get("tripId"));
        List<Map<String, Object>> r = (List<Map<String, Object>>) saved.get("responses");
        // Numbers come back from the stub as Long: 4 from the rating bar and 7 from the slider's
        // progress.
        assertEquals(4L, r.get(0).get("rankingResponse"));
        assertEquals("Buena atención", r.get(0).get("commentResponse"));
        assertEquals("Sin novedad", r.get(1).get("commentResponse"));
        // The text-only question has no ranking field.
        assertNull(r.get(1).get("rankingResponse"));
        assertEquals(7L, r.get(2).get("rankingResponse"));
        assertEquals("Tramo libre", r.get(2).get("commentResponse"));

        // Back to the inbox, which no longer asks for the survey of that trip.
        Intent home = shadowOf(survey).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("false", session.getPreferencia("viaje_activo"));
        // INACTIVO in trip_id_encuesta is what the survey writes once it is done.
        assertEquals("INACTIVO", session.getPreferencia("trip_id_encuesta"));
        // Granting the last permission keeps the inbox from requesting any, so the
        // started-activity check below is not affected by a permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);           // the inbox asks for none then
        session.crearPreferencia("viaje_activo_preferencia", "");
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // Emptying the preference first and waiting for INACTIVO shows the inbox's trip check has
        // run. Only then do the next two asserts mean anything.
        waitFor(() -> "INACTIVO".equals(session.getPreferencia("viaje_activo_preferencia")));  // the inbox's trip check ran
        // The inbox stores trip 1001 again but must not start the survey a second time.
        assertEquals("1001", session.getPreferencia("trip_id_encuesta"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The survey of trip 1001 opened directly, once its questions are listed. */
    private EncuestaActivity openSurvey() {
        session.crearPreferencia("trip_id_encuesta", "1001");
        EncuestaActivity survey = Robolectric.buildActivity(EncuestaActivity.class).setup().get();
        RecyclerView rv = survey.findViewById(R.id.recyclerviewEncuesta);
        // Waits for all three questions to load before rows are read.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        return survey;
    }

    /**
     * Binding position 0's holder to position 2 imitates a scroll that recycles a row. Text typed
     * into the reused views must be saved for question 2 only, while question 0 keeps its rating
     * of 4 and its comment.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledRowAnswersOnlyItsNewQuestion() {
        EncuestaActivity survey = openSurvey();
        ((RatingBar) row(survey, 0).findViewById(R.id.ratingBarEncuesta)).setRating(4);
        answer(survey, 0, "Buena atención");
        answer(survey, 1, "Sin novedad");
        // Scrolling hands the rating row's views to the slider question 2.
        RecyclerView rv = survey.findViewById(R.id.recyclerviewEncuesta);
        RecyclerView.ViewHolder reused = rv.findViewHolderForAdapterPosition(0);
        rv.getAdapter().bindViewHolder(reused, 2);
        ((EditText) reused.itemView.findViewById(R.id.textInputMensajeEncuesta)).setText("Tramo libre");
        survey.findViewById(R.id.btnEncuesta).performClick();
        waitFor(survey::isFinishing);
        List<Map<String, Object>> r = (List<Map<String, Object>>) server.state().pollAnswers.get(0).get("responses");
        assertEquals(4L, r.get(0).get("rankingResponse"));
        assertEquals("Buena atención", r.get(0).get("commentResponse"));
        assertEquals("Tramo libre", r.get(2).get("commentResponse"));
    }

    /**
     * With every request held by a SlowServer, building the survey and running its SOS countdown
     * must both finish before the server's ten seconds. Once the server is released, the error
     * toast must show and the back key must still finish the survey.
     */
    @Test
    public void aSlowServerFreezesNeitherTheSurveyNorItsSosAndAFailedSurveyCanBeLeft() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is on so the SOS item opens the countdown instead of the location warning.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());
            EncuestaActivity survey = Robolectric.buildActivity(EncuestaActivity.class).setup().get();
            assertFalse("waited for the server on the main thread", slow.timedOut());
            waitFor(() -> shadowOf(survey).getOptionsMenu() != null);
            shadowOf(survey).getOptionsMenu().performIdentifierAction(R.id.btnPanicoFragments, 0);
            Dialog sos = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertFalse("waited for the server on the main thread", slow.timedOut());
            assertFalse(sos.isShowing());
            slow.release();
            // Released connections fail, so the survey reports the error instead of waiting.
            waitFor(() -> ShadowToast.showedToast(survey.getString(R.string.ocurrio_error)));
            survey.onBackPressed();
            assertTrue(survey.isFinishing());
        }
    }
}
