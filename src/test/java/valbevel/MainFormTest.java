/*
 * Tests MainForm end to end through Swing. Each test builds and shows the window on the event
 * thread and finds its JNBSCPlayer by walking the component tree. It then opens recordings through
 * the File > Open... chooser (once by calling the player directly) and works the sliders and check
 * boxes. Results are checked by polling with waitFor until the player's status, its decoder or the
 * brightness of the decoded picture reaches the expected state. Brightness is sampled from rows
 * the recording makes black (upper half) and bright (lower half).
 */
package valbevel;

import static org.junit.Assert.*;

import PelleLio.JNBSCPlayer;
import PelleLio.JNBSCPlayer.PlayerStatus;
import PelleLio.NBSCDecoder;
import PelleLio.Recording;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window as a user does (under Xvfb on a headless machine): File > Open... through the
 * file chooser, the sliders and the check boxes.
 */
public class MainFormTest
{
    /**
     * Set by start on each test and read by every helper below.
     */
    MainForm form;
    JNBSCPlayer pl;

    @Before
    public void start() throws Exception
    {
        // invokeAndWait makes sure form is assigned and shown before the component search runs on
        // the test thread.
        SwingUtilities.invokeAndWait(() -> { form = new MainForm(); form.setVisible(true); });
        pl = find(form, JNBSCPlayer.class).get(0);
    }

    @After
    public void stop() throws Exception
    {
        pl.Stop();
        SwingUtilities.invokeAndWait(() -> form.dispose());
    }

    @Test
    public void windowShowsPlayerOpenItemAndControls()
    {
        assertTrue(pl.isShowing());
        assertEquals("Open...", openItem().getText());
        // Four sliders: brightness, contrast, colour and tint.
        assertEquals(4, find(form, JSlider.class).size());
        for (String box : new String[] { "Mute Y", "Mute U/I", "Mute V/Q", "Use IQ", "Smooth", "Line Comb", "Rotate" })
            assertTrue(box, button(box).isShowing());
    }

    @Test
    public void openedRecordingPlaysItsPictureAndStartsAgainAtItsEnd() throws Exception
    {
        // Only 12 frames, so the recording ends soon. The upper half should decode dark and the
        // lower half bright.
        open(Recording.write(12, 1, 16));
        NBSCDecoder first = playing();
        waitFor(() -> top() < 120 && bottom() > 200);
        // Reaching the end makes the player swap in a new decoder and play again; the old reader
        // must have read all its data.
        waitFor(() -> pl.getDecoder() != first && pl.getStatus() == PlayerStatus.playing);
        assertTrue(first.getReader().getPosition() >= first.getReader().getDataSize());
    }

    @Test
    public void slidersReachTheDecoderScaled() throws Exception
    {
        // A 100-frame recording is long enough not to end during the test.
        open(Recording.write(100, 1, 16));
        NBSCDecoder d = playing();
        waitFor(() -> bottom() > 200);
        List<JSlider> sliders = find(form, JSlider.class); // brightness, contrast, colour, tint
        // The assertions below show the slider scales: -40 becomes brightness -0.4 and 100 becomes
        // tint 4.0. The darker setting then pulls the bright lower half under 100.
        SwingUtilities.invokeAndWait(() -> { sliders.get(0).setValue(-40); sliders.get(3).setValue(100); });
        assertEquals(-0.4, d.getBrightness(), 1e-9);
        assertEquals(4.0, d.getTint(), 1e-9);
        waitFor(() -> bottom() < 100);
    }

    @Test
    public void checkBoxesReachTheDecoderAndThePlayer() throws Exception
    {
        open(Recording.write(100, 1, 16));
        NBSCDecoder d = playing();
        // One click on each box toggles it. Afterwards Smooth is off and the rest are on.
        for (String box : new String[] { "Mute Y", "Mute U/I", "Mute V/Q", "Line Comb", "Smooth", "Rotate" })
            SwingUtilities.invokeAndWait(() -> button(box).doClick());
        assertTrue(d.getMuteY() && d.getMuteU() && d.getMuteV() && d.getLineComb());
        assertFalse(pl.getSmooth());
        assertTrue(pl.getRotate());

        // the rotated picture is drawn where the player is, here 50 pixels right of the image's corner
        BufferedImage im = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 400, 400);
        // Translating by 50 puts the player's drawing at column 50. Column 49 must keep the blue
        // background and column 60 must be painted over.
        g.translate(50, 0);
        pl.paint(g);
        assertEquals(Color.BLUE.getRGB(), im.getRGB(49, 10));
        assertNotEquals(Color.BLUE.getRGB(), im.getRGB(60, 10));
    }

    @Test
    public void stopRightAfterOpenEndsThePlayThread() throws Exception
    {
        // Calls the player directly, with no chooser, and stops at once. The sleep gives the play
        // thread time to notice.
        pl.Open(new FileInputStream(Recording.write(100, 1, 16)), true);
        pl.Stop();
        Thread.sleep(300);
        assertNotEquals(PlayerStatus.playing, pl.getStatus());
    }

    @Test
    public void useIqReopensTheFileAndDisposesTheOldDecoder() throws Exception
    {
        System.setProperty("stubs.sound.file", File.createTempFile("sound", ".raw").getPath());
        // The number of open stub lines before this test's decoder starts.
        int lines = Recording.soundDevice().getSourceLines().length;
        open(Recording.write(100, 2, 16));
        NBSCDecoder first = playing();
        assertTrue(first.getUseIQ());
        SwingUtilities.invokeAndWait(() -> button("Use IQ").doClick());
        NBSCDecoder d = waitFor(() -> pl.getStatus() == PlayerStatus.playing && pl.getDecoder() != first ? pl.getDecoder() : null);
        assertFalse(d.getUseIQ());
        // Net one more open line: the first decoder's line closed and the reopened decoder's line
        // opened.
        assertEquals(lines + 1, Recording.soundDevice().getSourceLines().length);
    }

    @Test
    public void fileThatIsNotWavReportsWhyAndTheNextFileStillPlays() throws Exception
    {
        File text = File.createTempFile("text", ".txt");
        Files.write(text.toPath(), "not a recording".getBytes());
        open(text);
        JOptionPane message = waitFor(() -> showing(JOptionPane.class));
        assertTrue(message.getMessage().toString().contains("no riff chunk"));
        assertEquals(PlayerStatus.error, pl.getStatus());
        // Setting a value closes the message dialog so the next open can show its chooser.
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));

        open(Recording.write(100, 1, 16));
        waitFor(() -> pl.getStatus() == PlayerStatus.playing && bottom() > 200);
    }

    /** Chooses the file in the dialog that File > Open... shows. */
    void open(File file) throws Exception
    {
        // invokeLater, because the chooser is modal: doClick does not return until it closes, so
        // invokeAndWait would block the test thread that has to choose the file.
        SwingUtilities.invokeLater(() -> openItem().doClick());
        JFileChooser ch = waitFor(() -> showing(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> { ch.setSelectedFile(file); ch.approveSelection(); });
    }

    /** The player's decoder once the player is playing. */
    NBSCDecoder playing() throws Exception
    {
        // Null until the status is playing, which keeps waitFor polling.
        return waitFor(() -> pl.getStatus() == PlayerStatus.playing ? pl.getDecoder() : null);
    }

    JMenuItem openItem() { return form.getJMenuBar().getMenu(0).getItem(0); }

    AbstractButton button(String text)
    {
        // get throws NoSuchElementException when no button carries that text.
        return find(form, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** Mean brightness, 0..255, of the middle of the picture's upper (lines 2-14) or lower (17-30) half. */
    double top() { return mean(2, 14); }
    /**
     * Rows 17-30 by columns 30-89 give 14 * 60 = 840 pixels.
     */
    double bottom() { return mean(17, 30); }

    double mean(int y0, int y1)
    {
        BufferedImage im = (BufferedImage)pl.getDecoder().getImage();
        double sum = 0;
        int n = 0;
        for (int y = y0; y <= y1; y++)
            for (int x = 30; x < 90; x++, n++)
            {
                int p = im.getRGB(x, y);
                // Each pixel counts as the mean of its three colour bytes, so (90, 120, 150) adds
                // 120.
                sum += ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3.0;
            }
        return sum / n;
    }

    /** The first component of the type in a window on screen, or null. */
    static <T> T showing(Class<T> type)
    {
        for (Window w : Window.getWindows())
            if (w.isShowing()) for (T t : find(w, type)) return t;
        return null;
    }

    static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // Depth first: each child is listed before its own descendants.
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container)child, type));
        }
        return found;
    }

    /** Polls until the condition gives a value other than null or false, for ten seconds at most. */
    static <T> T waitFor(Callable<T> condition) throws Exception
    {
        // The deadline is 10 000 ms, with 20 ms between tries.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            T v;
            // A condition that throws, for example while reading a picture not yet decoded, counts
            // as not ready yet.
            try { v = condition.call(); } catch (RuntimeException e) { v = null; }
            // Accepting any non-null value other than false lets one helper wait both on booleans
            // and on the object it returns.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }
}
