/*
 * Checks the client-question screens. PreguntasClientes lists the driver's questions in listView1,
 * and tapping a row starts PreguntaInterior, which the test builds from the captured intent. The
 * question's map in the server state is checked for its leido flag and stored strRespuesta, and
 * the activity's response field is read as "1" or "0" after each request.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Client questions: the driver's list, reading one (marks it read), answering it, the answer kept. */
public class QuestionsTest extends AppTest {

    private MainActivity main;

    /**
     * Waits for both the fragment and the list adapter, because the rows are set only after the
     * list loads.
     */
    private void openQuestions() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preguntas, 0);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PreguntasClientes
                && ((ListView) main.findViewById(R.id.listView1)).getAdapter() != null);
    }

    /**
     * tapRow returns the started intent. Its id extra must match the row before the activity is
     * built and set up from it.
     */
    private PreguntaInterior open(String id) {
        Intent intent = tapRow(main, id);
        assertEquals(id, intent.getStringExtra("id"));
        return Robolectric.buildActivity(PreguntaInterior.class, intent).setup().get();
    }

    private static String text(PreguntaInterior p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void unreadQuestionIsAnsweredAndReopensWithItsAnswer() {
        main = startRegistered();
        // The list is requested by phone number, so the test waits for the telefono preference to
        // be filled.
        waitFor(() -> !session.getPreferencia("telefono").isEmpty());
        openQuestions();
        ListView list = main.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());  // the driver's two questions (by phone)

        Map<String, Object> q = server.state().questions.get(0);
        PreguntaInterior p = open("1");
        // Opening marks question "1" read on the server. Waiting for response "1" as well shows
        // that the read request has finished.
        waitFor(() -> "1".equals(q.get("leido")) && "1".equals(p.response));
        assertEquals(q.get("strPregunta"), text(p, R.id.lblTitulo));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layoutComentario).getVisibility());

        // An empty answer is refused ("0") and the screen stays open.
        p.findViewById(R.id.btnContestar).performClick();
        waitFor(() -> "0".equals(p.response));
        assertFalse(p.isFinishing());
        assertEquals("", q.get("strRespuesta"));

        ((EditText) p.findViewById(R.id.txtComentario)).setText("Llego a las 15:00");
        p.findViewById(R.id.btnContestar).performClick();
        waitFor(p::isFinishing);
        assertEquals("Llego a las 15:00", q.get("strRespuesta"));

        openQuestions();
        // Reopening shows the saved answer: the answer layout is visible and the comment layout is
        // hidden, the reverse of the unanswered state.
        PreguntaInterior again = open("1");
        waitFor(() -> text(again, R.id.lblRespuesta).equals("Llego a las 15:00"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutRespuesta).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layoutComentario).getVisibility());
    }
}
