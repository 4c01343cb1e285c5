/*
 * Runs four voice requests through the voice screen and checks that the cloud's answer to each
 * shows the matching card fragment with the cloud's text. The cloud answers each request with one
 * queued card. ask() drives one request end to end: it queues the card, opens a fresh screen, taps
 * the mic twice around one second of simulated listening, and waits on the state intents that
 * follow() hands to the screen. follow() and ask() share the states list, which ask() clears for
 * each request. After the four requests, the test checks the cloud's event log for one recognition
 * and one finished speech per request.
 */
package com.jalbebex.framework.voice.alexa;

import static com.jalbebex.framework.voice.alexa.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbebex.framework.voice.HubbleVoiceMainActivity;
import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.VoiceTestSupport;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.BodyTemplate1Fragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.ListTemplate1Fragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.RenderPlayerInfoFragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.WeatherTemplateFragment;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A conversation on the voice screen: listening, thinking, speaking, with the cloud's cards shown. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so queued cards and recorded events belong
     * to one test only.
     */
    private VoiceCloudStandIn standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HubbleVoiceMainActivity> screen;
    /**
     * Collects the state names delivered to the current screen across follow() calls within one
     * request, so a state delivered in an earlier looper turn still satisfies a later check.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // An access token lasting 3600 s outlasts the whole test, which has at most 13 waits of 60
        // s each (780 s): three per request over four requests, plus the final check.
        standIn = CloudTestSupport.start(3600);
        // Granted before any screen opens, since every request listens through the mic.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The beeps are short clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        // Runs after each test even when an assertion fails, so the cloud is always stopped.
        standIn.stop();
    }

    /** Hands the screen the state intents the manager sent it, as Android would. */
    private boolean follow(String state) {
        // Delivers the intents sent since the last call and keeps their states, then checks
        // against everything gathered so far, not just this turn.
        states.addAll(VoiceTestSupport.follow(screen));
        return states.contains(state);
    }

    /** One request: tap the mic, speak a second, tap again; returns the card shown while Alexa answers. */
    private Fragment ask(String name, JsonObject card) throws Exception {
        // Queued before the request, so the cloud answers the next recognition with this card.
        standIn.queue("TemplateRuntime", name, card);
        // Clearing keeps a microphoneoff from the previous request from ending this request's
        // waits at once.
        states.clear();
        // Opens a new screen for each request, because the previous one closed after speaking.
        screen = Robolectric.buildActivity(HubbleVoiceMainActivity.class,
                new Intent(app, HubbleVoiceMainActivity.class).putExtra("alexa_state", "listening")).setup();
        screen.get().findViewById(R.id.mic_alexa).performClick();
        await(() -> follow("activelistening"));
        // Moves the main looper's clock on by one second, the length of the spoken request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second tap ends the request, so the cloud can recognise it and start answering.
        screen.get().findViewById(R.id.mic_alexa).performClick();
        await(() -> follow("responding"));
        // Read while responding, because the screen closes once the answer has been spoken.
        Fragment shown = screen.get().getSupportFragmentManager().findFragmentById(R.id.layout_display_cards);
        // The answer is spoken to its end, and the screen closes.
        await(() -> follow("microphoneoff"));
        return shown;
    }

    /**
     * Builds one list row: ListTemplate1 items carry a left and a right text.
     */
    private static JsonObject item(String left, String right) {
        JsonObject item = new JsonObject();
        item.addProperty("leftTextField", left);
        item.addProperty("rightTextField", right);
        return item;
    }

    @Test
    public void conversationShowsBodyListWeatherAndPlayerCards() throws Exception {
        JsonObject body = VoiceCloudStandIn.template("BodyTemplate1", "Mount Everest", "Nepal");
        body.addProperty("textField", "Mount Everest is 8,849 metres high.");
        Fragment bodyCard = ask("RenderTemplate", body);
        // Each card type gets its own fragment, so the type is checked before the cast below.
        assertTrue(bodyCard instanceof BodyTemplate1Fragment);
        assertEquals("Mount Everest is 8,849 metres high.",
                ((TextView) bodyCard.getView().findViewById(R.id.template1_description)).getText().toString());

        // A list card sent with no subtitle.
        JsonObject list = VoiceCloudStandIn.template("ListTemplate1", "Your shopping list", null);
        JsonArray items = new JsonArray();
        items.add(item("1.", "milk"));
        items.add(item("2.", "bread"));
        list.add("listItems", items);
        Fragment listCard = ask("RenderTemplate", list);
        assertTrue(listCard instanceof ListTemplate1Fragment);
        // Two rows are sent, so the adapter must hold two rows.
        assertEquals(2, ((ListView) listCard.getView().findViewById(R.id.renderListItem)).getAdapter().getCount());

        JsonObject weather = VoiceCloudStandIn.template("WeatherTemplate", "Pune", "Thursday, December 17");
        // Only the current temperature is asserted; the other fields fill the card the way the
        // cloud would send it.
        weather.addProperty("currentWeather", "24°");
        weather.addProperty("description", "Mostly sunny");
        JsonObject high = new JsonObject();
        high.addProperty("value", "29°");
        weather.add("highTemperature", high);
        JsonObject low = new JsonObject();
        low.addProperty("value", "14°");
        weather.add("lowTemperature", low);
        JsonArray forecast = new JsonArray();
        JsonObject friday = new JsonObject();
        friday.addProperty("day", "Fri");
        friday.addProperty("highTemperature", "28°");
        friday.addProperty("lowTemperature", "15°");
        forecast.add(friday);
        weather.add("weatherForecast", forecast);
        Fragment weatherCard = ask("RenderTemplate", weather);
        assertTrue(weatherCard instanceof WeatherTemplateFragment);
        assertEquals("24°", ((TextView) weatherCard.getView().findViewById(R.id.weather_current)).getText().toString());

        JsonObject player = new JsonObject();
        player.addProperty("audioItemId", "song-1");
        JsonObject content = new JsonObject();
        content.addProperty("title", "Blue in Green");
        content.addProperty("titleSubtext1", "Miles Davis");
        content.addProperty("titleSubtext2", "Kind of Blue");
        // 337000 ms is 337 s, which the card shows as 5 minutes 37 seconds, "5:37".
        content.addProperty("mediaLengthInMilliseconds", 337000);
        player.add("content", content);
        player.add("controls", new JsonArray());
        Fragment playerCard = ask("RenderPlayerInfo", player);
        assertTrue(playerCard instanceof RenderPlayerInfoFragment);
        assertEquals("Blue in Green", ((TextView) playerCard.getView().findViewById(R.id.player_info_title)).getText().toString());
        assertEquals("5:37", ((TextView) playerCard.getView().findViewById(R.id.player_info_length)).getText().toString());

        // Each answer was spoken: the cloud heard speech start and finish once per request.
        await(() -> standIn.getEventNames().stream().filter("SpeechSynthesizer.SpeechFinished"::equals).count() == 4);
        // Recognitions are counted without waiting, since each was sent before its answer was
        // spoken and every answer was awaited above.
        assertEquals(4, standIn.getEventNames().stream().filter("SpeechRecognizer.Recognize"::equals).count());
    }
}
