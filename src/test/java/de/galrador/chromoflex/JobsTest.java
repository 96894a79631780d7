/*
 * Runs the app's user-facing jobs end to end. RGBW is launched under Robolectric, connected
 * through the device list to a LedController at a fixed address, and driven by menu items,
 * dialogs, panel taps and touches on the pickers. Each test then checks the commands the
 * controller received after connecting, through sent(), together with what RGBW shows or stores.
 * The main looper runs only when a test idles or steps it, so step() advances both the looper's
 * clock and real time, and waitUntil() and settle() are built on it.
 */
package de.galrador.chromoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.galrador.chromoflex.views.ColorPanelView;
import de.galrador.chromoflex.views.ColorPanelViewDynW;

/** Each of the app's jobs, run through RGBW and the stand-in controller as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    // Slider rows of the pickers at Robolectric's default screen (320 x 470 px, density 1).
    private static final int RED_ROW = 40, WHITE_ROW = 235, MONO_ROW = 35, DYNAMIC_WHITE_ROW = 240;
    /**
     * Row of the green slider on the three-channel picker, on the same default screen.
     */
    private static final int RGB_GREEN_ROW = 105;

    /**
     * Its fields set what the controller reports. Tests set them before connecting and read them
     * afterwards.
     */
    private LedController controller;
    private ActivityController<RGBW> app;
    private RGBW activity;
    /**
     * Number of commands the connect itself causes; sent() skips them.
     */
    private int connectedAt;

    @Before
    public void pairTheController() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = new LedController("Strip", ADDRESS);
    }

    @After
    public void closeTheApp() {
        controller.stop();
        // app stays null if launch() never ran; otherwise the activity goes through its full
        // teardown.
        if (app != null) app.pause().stop().destroy();
    }

    private void launch() {
        app = Robolectric.buildActivity(RGBW.class).setup();
        activity = app.get();
        idle();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(RGBW.PREFS_NAME, Activity.MODE_PRIVATE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 10 ms pass, on the main looper's clock (delayed posts run) and on the controller's. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Steps until the condition holds, 5 s at most. */
    private void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) step();
        assertTrue("still " + controller.commands(), condition.getAsBoolean());
    }

    /** Steps for 200 ms, so that whatever is still on its way arrives. */
    private void settle() {
        for (int i = 0; i < 20; i++) step();
    }

    private List<String> sent() {
        List<String> all = controller.commands();
        return all.subList(connectedAt, all.size());
    }

    private void expectSent(String... commands) {
        expectSent(Arrays.asList(commands));
    }

    private void expectSent(List<String> commands) {
        // Only the count is awaited; the list must then match exactly, so an extra or wrong
        // command fails at once.
        waitUntil(() -> sent().size() >= commands.size());
        assertEquals(commands, sent());
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString();
    }

    /** Connects through the device list and waits until both reports asked for are answered. */
    private void connectThroughDeviceList() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.scan);
        // RGBW starts the device list for a result. The test builds the list from that same intent
        // and hands its result back by hand.
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
        shadowOf(activity).receiveResult(list, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Connected here means the controller has received exactly two R1 commands and RGBW has
        // stored a layout in its preferences.
        waitUntil(() -> controller.commands().equals(Arrays.asList("R1", "R1")) && prefs().contains("layout"));
        // Lets the replies to both reports arrive before any test action.
        settle();
        connectedAt = 2;
    }

    /** A tap at the given share of the picker's width, on the given row. */
    private void touch(int viewId, float share, int y) {
        View view = activity.findViewById(viewId);
        // Using width - 1 keeps share 1 on the last pixel inside the view rather than just past
        // it.
        float x = share * (view.getWidth() - 1);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether the options menu, as RGBW prepares it now, holds the item. */
    private boolean menuHas(int item) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item) != null;
    }

    private ColorPanelView panel(int id) {
        return (ColorPanelView) activity.findViewById(id);
    }

    private void chooseInDialog(int menuItem, int item) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Clicks the item at that index in the latest dialog, then idles so that RGBW handles the
        // choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Opens NameChange or PinChange from the menu, types the text, presses OK, hands the result back. */
    private Intent answer(int menuItem, Class<? extends Activity> screen, String text) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) dialog.findViewById(R.id.nameBox)).setText(text);
        dialog.findViewById(R.id.btn_OK).performClick();
        // The result goes back to RGBW with the intent that started the screen, as the platform
        // would return it.
        shadowOf(activity).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return intent;
    }

    @Test
    public void connectThroughTheDeviceListShowsTheControllersReport() {
        // The first report carries these values: type 3 picks the three-channel layout, power is
        // on, and saved blue is 40 percent.
        controller.type = 3;
        controller.red = 100;
        controller.green = 20;
        controller.power = 1;
        controller.savedBlue = 40;
        connectThroughDeviceList();

        assertEquals("connected to: Strip", title());
        assertEquals(ADDRESS, prefs().getString("adres", null));
        assertTrue(menuHas(R.id.effect));
        assertEquals(3, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        // Percentages become 0..255: red 100 gives 255, and green 20 gives 20 * 255 / 100 = 51.
        assertEquals(Color.rgb(255, 51, 0), panel(R.id.new_color_panelrgb3ch).getColor());
        assertEquals("State: ON", panel(R.id.new_color_panelrgb3ch).getText());
        // Saved blue 40 gives 40 * 255 / 100 = 102, and saved power is off.
        assertEquals(Color.rgb(0, 0, 102), panel(R.id.old_color_panelrgb3ch).getColor());
        assertEquals("Saved: OFF", panel(R.id.old_color_panelrgb3ch).getText());
    }

    @Test
    public void theDynamicWhiteLayoutShowsTheLiveWhites() {
        controller.type = 4;
        controller.red = 50;
        controller.green = 100;
        connectThroughDeviceList();
        ColorPanelViewDynW live = (ColorPanelViewDynW) activity.findViewById(R.id.new_color_paneldw);
        // The two whites show in red and green: 50 percent gives 127 (half of 255, cut down), and
        // 100 gives 255.
        assertEquals(Color.rgb(127, 255, 0), live.getColor());
    }

    @Test
    public void connectLastConnectsToTheSavedAddress() {
        launch();
        // The address is saved after launch, so connectlast reads it at the click.
        prefs().edit().putString("adres", ADDRESS).commit();
        shadowOf(activity).clickMenuItem(R.id.connectlast);
        waitUntil(() -> title().equals("connected to: Strip"));
    }

    @Test
    public void pickingAColourSendsItsPercentagesAndResendsBlack() {
        connectThroughDeviceList();
        touch(R.id.color_picker_view, 1, RED_ROW);
        touch(R.id.color_picker_view, 1, WHITE_ROW);
        touch(R.id.color_picker_view, 0, RED_ROW);
        // Full red sends 64 hex, which is 100, and full white sends SW64. Red back to zero sends
        // black twice, and the controller's white ends at 100.
        expectSent("K640000", "SW64", "K000000", "K000000");
        assertEquals(100, controller.white);
    }

    @Test
    public void everyLayoutsPickerSendsK() {
        connectThroughDeviceList();
        int[] pickers = { R.id.color_picker_viewnW, R.id.color_picker_viewrgbw4ch, R.id.color_picker_viewrgb3ch,
                R.id.color_picker_viewdw, R.id.color_picker_view1ch };
        int[] rows = { RED_ROW, RED_ROW, RED_ROW, DYNAMIC_WHITE_ROW, MONO_ROW };
        // Red up, down, up; dynamic white at half brightness, its two whites in red and green; mono up.
        float[] shares = { 1, 0, 1, 0.5f, 1 };
        // Moving red to zero sends black twice, as in the single-colour test. Half of the dynamic
        // white slider comes out as 31 hex, which is 49.
        String[][] sends = { { "K640000" }, { "K000000", "K000000" }, { "K640000" }, { "K310000" }, { "K640000" } };
        List<String> expected = new ArrayList<String>();
        // The dialog item index matches the layout number. expected keeps growing, so each round
        // checks the whole history since connecting.
        for (int layout = 1; layout <= 5; layout++) {
            chooseInDialog(R.id.changelayout, layout);
            touch(pickers[layout - 1], shares[layout - 1], rows[layout - 1]);
            expected.add("L" + layout);
            expected.addAll(Arrays.asList(sends[layout - 1]));
            expectSent(expected);
        }
    }

    @Test
    public void aCancelledDragLeavesTheOtherSlidersFree() {
        connectThroughDeviceList();
        chooseInDialog(R.id.changelayout, 3);
        View picker = activity.findViewById(R.id.color_picker_viewrgb3ch);
        // The drag starts on the red row and is cancelled without an up event.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, RED_ROW, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, RED_ROW, 0));
        touch(R.id.color_picker_viewrgb3ch, 1, RGB_GREEN_ROW);
        // The cancelled drag sends nothing; only the tap on the green row sends a command, with
        // green at 64 hex.
        expectSent("L3", "K006400");
    }

    @Test
    public void aColourChangeEndsARunningEffect() {
        controller.effect = 2;
        connectThroughDeviceList();
        touch(R.id.color_picker_view, 1, RED_ROW);
        // The controller's running effect 2 is in the report, so the colour command is followed by
        // PROG=0.
        expectSent("K640000", "PROG=0");
    }

    @Test
    public void tappingTheNewPanelSwitchesPowerAndAsksForTheShortReport() {
        controller.effect = 3;
        connectThroughDeviceList();
        panel(R.id.new_color_panel).performClick();
        // The panel shows the effect number with the power, here effect 3 and on.
        assertEquals("State: A3/ON", panel(R.id.new_color_panel).getText());
        // O1 switches power on, then R2 asks for the short report.
        expectSent("O1", "R2");
        assertEquals(1, controller.power);
    }

    @Test
    public void longPressingTheNewPanelShowsAFreshReport() throws IOException {
        connectThroughDeviceList();
        // A report cut short is dropped.
        BluetoothSocket link = controller.device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The link made above is the socket RGBW reads for this device. Writing to its feeder
        // hands RGBW a line, as if the controller had sent it, with fewer fields than a full
        // report.
        shadowOf(link).getInputStreamFeeder().write("R=000,000,100\r".getBytes());
        settle();
        controller.blue = 100;
        controller.savedWhite = 100;
        panel(R.id.new_color_panel).performLongClick();
        expectSent("R1");
        // Blue at 100 percent shows as 255 once the fresh report arrives.
        waitUntil(() -> panel(R.id.new_color_panel).getColor() == Color.rgb(0, 0, 255));
    }

    @Test
    public void tappingTheOldPanelRestoresTheSavedColour() {
        controller.savedRed = 20;
        controller.savedGreen = 40;
        controller.savedBlue = 60;
        controller.savedWhite = 80;
        controller.savedPower = 1;
        connectThroughDeviceList();
        panel(R.id.old_color_panel).performClick();
        // Power comes first, then the saved colour in hex (20, 40, 60 as 14, 28, 3c), then white
        // 80 as 50, then the short report.
        expectSent("O1", "K14283c", "SW50", "R2");
        assertEquals(60, controller.blue);
    }

    @Test
    public void tappingTheOldPanelRestoresASavedEffect() {
        controller.savedEffect = 4;
        connectThroughDeviceList();
        panel(R.id.old_color_panel).performClick();
        // A saved effect is restored with PROG instead of a colour. With savedPower left unset, O0
        // is sent.
        expectSent("O0", "PROG=4", "R2");
    }

    @Test
    public void longPressingTheOldPanelStoresTheLiveState() {
        controller.red = 20;
        controller.white = 80;
        controller.power = 1;
        connectThroughDeviceList();
        panel(R.id.old_color_panel).performLongClick();
        // The single W command makes the controller copy its live values into the saved ones, as
        // the asserts below check.
        expectSent("W");
        assertEquals(20, controller.savedRed);
        assertEquals(80, controller.savedWhite);
        assertEquals(1, controller.savedPower);
        assertEquals("Saved: ON", panel(R.id.old_color_panel).getText());
    }

    @Test
    public void effectsStartAndStop() {
        connectThroughDeviceList();
        chooseInDialog(R.id.effect, 0);
        expectSent("PROG=1");
        chooseInDialog(R.id.effect, 0);
        // Choosing the running effect again stops it with PROG=0 and asks for the full report.
        expectSent("PROG=1", "PROG=0", "R1");
        assertEquals(0, controller.effect);
    }

    @Test
    public void changingTheLayoutShowsStoresAndSendsIt() {
        connectThroughDeviceList();
        chooseInDialog(R.id.changelayout, 4);
        assertEquals(4, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(4, prefs().getInt("layout", 0));
        expectSent("L4");
        assertEquals(4, controller.type);
    }

    @Test
    public void renamingSendsTheNewName() {
        connectThroughDeviceList();
        Intent nameChange = answer(R.id.name, NameChange.class, "Kitchen 2");
        // NameChange is opened with the current name.
        assertEquals("Strip", nameChange.getStringExtra("name"));
        expectSent("NAME=Kitchen 2");
        assertEquals("Please reconnect to take effect", ShadowToast.getTextOfLatestToast());
        // The new name takes effect only on the next connection, so the test disconnects and then
        // reconnects.
        shadowOf(activity).clickMenuItem(R.id.disc);
        // The controller takes the new name once it is ready for the next connection.
        waitUntil(() -> "Kitchen 2".equals(controller.device.getName()));
        shadowOf(activity).clickMenuItem(R.id.connectlast);
        waitUntil(() -> title().equals("connected to: Kitchen 2"));
    }

    @Test
    public void invalidOrUnchangedNamesAreNotSent() {
        connectThroughDeviceList();
        // Each name is too long (16 characters) or starts or ends with a space or a hyphen.
        for (String name : new String[] { "Sixteen chars ab", " Lead", "-Lead", "Trail-", "Trail " }) {
            answer(R.id.name, NameChange.class, name);
            assertEquals(name, "Invalid name", ShadowToast.getTextOfLatestToast());
        }
        int toasts = ShadowToast.shownToastCount();
        answer(R.id.name, NameChange.class, "Bad_char");
        // An underscore draws no toast at all, so the toast count stays the same.
        assertEquals(toasts, ShadowToast.shownToastCount());

        answer(R.id.name, NameChange.class, "Strip");
        assertEquals("Name change has no effect", ShadowToast.getTextOfLatestToast());
        // R1 from this long press being the only command shows that none of the names above was
        // sent.
        panel(R.id.new_color_panel).performLongClick();
        expectSent("R1");
    }

    @Test
    public void changingThePinSendsIt() {
        connectThroughDeviceList();
        answer(R.id.pin, PinChange.class, "98765432");
        expectSent("PIN=98765432");
        assertEquals("98765432", controller.pin);
    }

    @Test
    public void invalidPinsAreNotSent() {
        connectThroughDeviceList();
        // Three digits, nine digits and a letter are refused, while the eight-digit PIN in the
        // test above goes through.
        for (String pin : new String[] { "123", "123456789", "12a4" }) {
            answer(R.id.pin, PinChange.class, pin);
            assertEquals(pin, "Invalid PIN", ShadowToast.getTextOfLatestToast());
        }
        panel(R.id.new_color_panel).performLongClick();
        expectSent("R1");
    }

    @Test
    public void disconnectingStopsTheLinkAndBringsBackTheUnconnectedMenu() {
        connectThroughDeviceList();
        shadowOf(activity).clickMenuItem(R.id.disc);
        idle();
        assertEquals("not connected", title());
        assertTrue(menuHas(R.id.scan));
        panel(R.id.new_color_panel).performLongClick();
        settle();
        // BluetoothService.write drops data while not connected, so the long press adds no
        // command.
        assertEquals(0, sent().size());
    }
}
