/*
 * Drives the quick-draw training game through the parts of its window, as a player would, and
 * checks what the window, canvas, labels and log show. Before each test a fresh stage is started
 * and its BorderPane is split into canvas, right column, menu bar and log. Each UI read or write
 * goes through fx, which runs it on the JavaFX thread and waits for the result. await repeats such
 * a query until it returns non-null. awaitEnemy uses it to find the enemy by scanning canvas
 * snapshots for its colour, and kill chains start, awaitEnemy, a delayed centre click and parsing
 * of the log.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.ImageCursor;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 早撃ちAR訓練場をプレイヤーと同じく画面の部品から操作して確かめる */
class RFTest {
    // src/main/resources のプレースホルダ画像の色
    static final int BACKGROUND = 0xff808080, ENEMY = 0xffff0000, BOM = 0xffffff00, HK416 = 0xff000000, G11 = 0xff0000ff;
    /**
     * Inclusive enemy box {left, top, right, bottom}: 550..649 is 100 pixels each way, around the
     * canvas centre (600, 400) of the 1200x800 canvas.
     */
    static final int[] CENTER = {550, 350, 649, 449};

    /**
     * These fields are reassigned by startGame before every test, so no state carries between
     * tests.
     */
    Stage stage;
    Scene scene;
    Canvas canvas;
    VBox right;
    MenuBar menuBar;
    TextArea log;

    @BeforeAll
    static void startToolkit() {
        // startup may run only once per JVM, hence @BeforeAll; without setImplicitExit(false),
        // closing the first test's stage would end the toolkit and later runLater tasks would
        // never run.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startGame() throws Exception {
        // The Stage must be created on the FX thread; fx waits for start to finish, so stage is
        // set before the lines below read it.
        fx(() -> {
            stage = new Stage();
            new RF().start(stage);
        });
        scene = stage.getScene();
        // The casts fix the expected layout; a different root or region type fails here with
        // ClassCastException.
        BorderPane root = (BorderPane) scene.getRoot();
        canvas = (Canvas) root.getCenter();
        right = (VBox) root.getRight();
        menuBar = (MenuBar) root.getTop();
        // TextArea is not Labeled, so the prefix is ignored and the first TextArea in the right
        // column is taken.
        log = node(TextArea.class, "");
    }

    @AfterEach
    void closeGame() throws Exception {
        fx(() -> stage.close());
    }

    @Test
    void startBuildsTheWindow() throws Exception {
        assertEquals("早撃ちAR訓練場", stage.getTitle());
        assertTrue(stage.isShowing());
        // Each menu is flattened to "title:item,item" so order and text are checked in one
        // comparison.
        assertEquals(List.of("難易度:EASY,HARD", "操作説明:操作方法を見る"), menuBar.getMenus().stream()
                .map(m -> m.getText() + ":" + String.join(",", m.getItems().stream().map(MenuItem::getText).toList())).toList());
        assertEquals(1200, canvas.getWidth());
        assertEquals(800, canvas.getHeight());
        // (1199, 799) is the last pixel of the canvas.
        assertEquals(BACKGROUND, pixel(1199, 799));
        assertNotNull(node(Button.class, "戦闘開始！"));
        assertTrue(node(RadioButton.class, "HK416").isSelected());
        assertEquals(HK416, color(node(ImageView.class, "").getImage()));
        assertEquals("撃破回数: 0", node(Labeled.class, "撃破回数").getText());
        assertNotNull(node(Labeled.class, "平均"));
        assertNotNull(node(Labeled.class, "最速"));
        assertNotNull(node(Button.class, "成績リセット"));
    }

    @Test
    void roundShowsTheEnemyInTheCentreAfterOneToThreeSeconds() throws Exception {
        // 索敵中の表示も含め、ログは FX スレッドだけで書き換わる
        List<Boolean> onFxThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records, for each change of the log text, whether it ran on the FX thread.
        fx(() -> log.textProperty().addListener((o, before, after) -> onFxThread.add(Platform.isFxApplicationThread())));
        long start = System.currentTimeMillis();
        fx(() -> node(Button.class, "戦闘開始！").fire());
        int[] box = awaitEnemy();
        long waited = System.currentTimeMillis() - start;
        assertEquals("索敵中・・・\n", log.getText());
        // Exactly one change is expected, the searching message, made on the FX thread.
        assertEquals(List.of(true), onFxThread);
        assertArrayEquals(CENTER, box);
        // The upper bound leaves 0.5 s above three seconds for polling and snapshots.
        assertTrue(waited >= 1000 && waited < 3500, "waited " + waited + " ms");
    }

    @Test
    void shootingTheEnemyRecordsTheTimeAndShowsTheExplosion() throws Exception {
        // With a single kill, average and fastest both equal that kill's time.
        long time = kill(0);
        assertEquals("撃破回数: 1", node(Labeled.class, "撃破回数").getText());
        assertEquals("平均撃破時間: " + time + " ms", node(Labeled.class, "平均").getText());
        assertEquals("最速撃破時間: " + time + " ms", node(Labeled.class, "最速").getText());
        assertEquals(BOM, pixel(600, 400));
        long shot = System.currentTimeMillis();
        // Returning null keeps await polling until the explosion is gone.
        await(() -> pixel(600, 400) == BACKGROUND ? true : null);
        long cleared = System.currentTimeMillis() - shot;
        assertTrue(cleared >= 200 && cleared < 2000, "cleared after " + cleared + " ms");
    }

    @Test
    void hardPlacesTheEnemyAnywhereInsideAndEasyBringsItBack() throws Exception {
        fx(() -> menuItem("HARD").fire());
        fx(() -> node(Button.class, "戦闘開始！").fire());
        int[] box = awaitEnemy();
        // Any enemy position other than CENTER counts as random placement.
        assertFalse(java.util.Arrays.equals(CENTER, box), "HARD の敵が中央に出た");
        // 100x100 のまま見えていれば、キャンバスからはみ出していない
        assertEquals(99, box[2] - box[0]);
        assertEquals(99, box[3] - box[1]);

        fx(() -> menuItem("EASY").fire());
        fx(() -> node(Button.class, "戦闘開始！").fire());
        assertArrayEquals(CENTER, awaitEnemy());
    }

    @Test
    void gunChoiceSwapsDescriptionPictureAndCursor() throws Exception {
        fx(() -> node(RadioButton.class, "G11").fire());
        assertTrue(log.getText().startsWith("【G11】\n"), log.getText());
        assertEquals(G11, color(node(ImageView.class, "").getImage()));
        assertEquals(G11, color(((ImageCursor) scene.getCursor()).getImage()));

        fx(() -> node(RadioButton.class, "HK416").fire());
        assertTrue(log.getText().contains("\n【HK416】\n"), log.getText());
        assertEquals(HK416, color(node(ImageView.class, "").getImage()));
        assertEquals(HK416, color(((ImageCursor) scene.getCursor()).getImage()));
    }

    @Test
    void helpOpensTheInstructions() throws Exception {
        // Fired with runLater rather than fx, so the test thread does not wait for the menu
        // handler to return; the dialog is found by polling instead.
        Platform.runLater(() -> menuItem("操作方法を見る").fire());
        Window dialog = await(() -> Window.getWindows().stream()
                .filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().orElse(null));
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        assertEquals("早撃ちAR訓練場 操作方法", pane.getHeaderText());
        assertTrue(pane.getContentText().startsWith("【操作方法】\n「戦闘開始！」をクリックで開始します"));
        assertTrue(pane.getStyleClass().contains("information"));
        fx(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        // Returning null while the dialog still shows keeps polling until it closes.
        await(() -> dialog.isShowing() ? null : true);
    }

    @Test
    void resetZerosTheStatsAndTheNextKillIsTheFastest() throws Exception {
        kill(0);
        fx(() -> node(Button.class, "成績リセット").fire());
        assertEquals("撃破回数: 0", node(Labeled.class, "撃破回数").getText());
        assertEquals("平均撃破時間: 0 ms", node(Labeled.class, "平均").getText());
        assertEquals("最速撃破時間: 0 ms", node(Labeled.class, "最速").getText());
        assertTrue(log.getText().endsWith("成績をリセットしました\n"));

        // A 300 ms kill is slower than the one before the reset, so it shows as fastest only if
        // the reset cleared the earlier minimum.
        long slow = kill(300);
        assertEquals("最速撃破時間: " + slow + " ms", node(Labeled.class, "最速").getText());
    }

    @Test
    void hitRules() throws Exception {
        // 敵が出る前のクリックは何も変えない
        fx(() -> node(Button.class, "戦闘開始！").fire());
        // The enemy needs at least a second to appear, so this click lands before it.
        click(600, 400);
        assertEquals("索敵中・・・\n", log.getText());
        awaitEnemy();

        // 縁のすぐ外は外れ、縁ちょうどは命中
        for (double[] p : new double[][] {{549, 400}, {651, 400}, {600, 349}, {600, 451}}) {
            click(p[0], p[1]);
        }
        assertEquals("索敵中・・・\n", log.getText());
        // The corner (650, 450) hits, although the last enemy-coloured pixel is (649, 449).
        click(650, 450);
        assertEquals("撃破回数: 1", node(Labeled.class, "撃破回数").getText());

        // 同じ敵への二度目のクリックは数えない
        String after = log.getText();
        click(600, 400);
        assertEquals(after, log.getText());
        assertEquals("撃破回数: 1", node(Labeled.class, "撃破回数").getText());
    }

    @Test
    void averageIsTheIntegerMeanAndFastestTheMinimum() throws Exception {
        long fast = kill(0);
        long slow = kill(300);
        assertTrue(fast < slow);
        // Integer division truncates, e.g. 5 and 308 ms give 156.
        assertEquals("平均撃破時間: " + (fast + slow) / 2 + " ms", node(Labeled.class, "平均").getText());
        assertEquals("最速撃破時間: " + fast + " ms", node(Labeled.class, "最速").getText());
    }

    /** 一回戦って、敵が出てから delay ms 後に撃ち、記録された撃破時間を返す */
    long kill(long delay) throws Exception {
        fx(() -> node(Button.class, "戦闘開始！").fire());
        int[] box = awaitEnemy();
        // Sleeping on the test thread leaves the FX thread free, so game time keeps running.
        Thread.sleep(delay);
        // For CENTER this clicks (599.5, 399.5).
        click((box[0] + box[2]) / 2.0, (box[1] + box[3]) / 2.0);
        // $ anchors to the end of the log, so the newest kill record is parsed.
        Matcher m = Pattern.compile("撃破時間: (\\d+) ms\n$").matcher(log.getText());
        assertTrue(m.find(), log.getText());
        return Long.parseLong(m.group(1));
    }

    void click(double x, double y) throws Exception {
        fx(() -> {
            // The handler gets local coordinates back from these scene coordinates, so no real
            // pointer is needed; the last flag before the null pick result marks the click as made
            // without dragging.
            Point2D p = canvas.localToScene(x, y);
            canvas.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
        });
    }

    /** 敵が出るまで待ち、敵の色の画素を囲む箱 {左, 上, 右, 下} を返す */
    int[] awaitEnemy() throws Exception {
        return await(() -> {
            // Snapshots must be taken on the FX thread, which await guarantees.
            WritableImage shot = canvas.snapshot(null, null);
            PixelReader pixels = shot.getPixelReader();
            // The start values are overwritten by any matching pixel; a right edge still at -1
            // means no enemy pixel was found.
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
            for (int y = 0; y < shot.getHeight(); y++) {
                for (int x = 0; x < shot.getWidth(); x++) {
                    if (pixels.getArgb(x, y) == ENEMY) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.max(box[2], x);
                        box[3] = Math.max(box[3], y);
                    }
                }
            }
            return box[2] < 0 ? null : box;
        });
    }

    int pixel(int x, int y) throws Exception {
        // The whole canvas is snapshotted to read one pixel.
        return fx(() -> canvas.snapshot(null, null).getPixelReader().getArgb(x, y));
    }

    static int color(Image image) {
        // Only the top-left pixel is compared with the colour constants.
        return image.getPixelReader().getArgb(0, 0);
    }

    <T> T node(Class<T> type, String prefix) {
        // Only direct children of the right column are searched; a missing node throws
        // NoSuchElementException and fails the test.
        return right.getChildren().stream()
                .filter(n -> type.isInstance(n) && (!(n instanceof Labeled) || ((Labeled) n).getText().startsWith(prefix)))
                .map(type::cast).findFirst().orElseThrow();
    }

    MenuItem menuItem(String text) {
        // Items of every menu are searched by exact text.
        return menuBar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
    }

    /** c が null 以外を返すまで FX スレッドで問い合わせる（最長 5 秒） */
    static <T> T await(Callable<T> c) throws Exception {
        // At least one query always runs; once past the deadline the assertion fails the test.
        long end = System.currentTimeMillis() + 5000;
        for (T value = fx(c); ; value = fx(c)) {
            if (value != null) return value;
            assertTrue(System.currentTimeMillis() < end, "5 秒待っても変わらない");
            Thread.sleep(20);
        }
    }

    static <T> T fx(Callable<T> c) throws Exception {
        // Already on the FX thread, queuing and waiting would deadlock, so c is called directly.
        if (Platform.isFxApplicationThread()) return c.call();
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // A hang fails after 10 seconds with TimeoutException; exceptions from c arrive wrapped in
        // ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    static void fx(Runnable r) throws Exception {
        // Adapts the Runnable to the Callable form, always returning null.
        fx(() -> { r.run(); return null; });
    }
}
