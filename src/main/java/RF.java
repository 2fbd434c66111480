/*
 * A JavaFX reaction-time trainer: the start button waits a random one to three seconds on a
 * background thread, then draws a target on the canvas and notes the time. A click inside the
 * target's box turns the elapsed milliseconds into the kill count, average and fastest time, and
 * shows an explosion sprite that a second thread clears half a second later. The handlers share
 * state through fields: `active` lets a click count, `search` marks the newest search thread,
 * `hardMode` picks where the next target appears, and `currentGun` drives both the cursor and the
 * preview image. Canvas and label updates from worker threads are passed back through
 * Platform.runLater.
 */
import java.util.Random;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Application subclass whose start method builds the whole window; each inner handler class reads
 * and writes the outer fields directly.
 */
public class RF extends Application {
        
    /**
     * The canvas size also bounds the random target positions and gives the centre used on EASY.
     */
    private final double CANVAS_W = 1200; // キャンバス幅
    private final double CANVAS_H = 800;

    private Canvas canvas;
    private GraphicsContext gc;

    private Button startButton, resetButton;
    private TextArea resultArea;
    private RadioButton rbHK416, rbG11;
    private ToggleGroup gunGroup;
    private ImageView gunView;

    /**
     * True only while a target is on screen and not yet hit, so clicks at other times are ignored.
     */
    private boolean active = false;
    private boolean hardMode = false;
    /**
     * Set on the FX thread when the target is drawn, so the reaction time starts from its display.
     */
    private long startTime;

    private Image background, enemy, bom;
    private Image gunHK416, gunG11, currentGun;

    private double enemyX, enemyY;
    /**
     * This one box is used both to draw the target and for the click hit test.
     */
    private double enemyW = 100, enemyH = 100;

    private int killCount = 0;
    /**
     * Running sum of all reaction times since the last reset, divided by killCount for the
     * average.
     */
    private long total = 0;
    /**
     * Holds the fastest kill time. It starts at 999999 so the first kill always
     * replaces it, and the reset handler restores that same start value.
     */
    private long fastestTime = 999999;

    private Label killLabel, avgTimeLabel, fastestTimeLabel;
    private Random rand = new Random();

    private Scene scene;//宣言のみ
    /**
     * Each start press replaces this reference, and a search thread draws only if it is still the
     * one stored here.
     */
    private Thread search;//最後に始めた索敵のスレッド
    
    @Override
    public void start(Stage stage) {
        

        canvas = new Canvas(CANVAS_W, CANVAS_H);
        gc = canvas.getGraphicsContext2D();

        // Image(String) with no URL scheme looks the name up on the classpath.
        background = new Image("kouhai_city.png");//背景画像
        enemy = new Image("enemy.png");//的のスプライト
        bom = new Image("bom.png");//撃破時の爆発スプライト

        gunHK416 = new Image("HK416.png");
        gunG11   = new Image("G11.png");
        currentGun = gunHK416;

        startButton = new Button("戦闘開始！");
        startButton.setTextFill(Color.RED);
        startButton.setFont(new Font(24));
        resultArea = new TextArea();
        resultArea.setEditable(false);
        resultArea.setPrefRowCount(7);
        
        resetButton = new Button("成績リセット");
        resetButton.setFont(new Font(16));

        gunGroup = new ToggleGroup();
        rbHK416 = new RadioButton("HK416");
        rbG11 = new RadioButton("G11");
        rbHK416.setToggleGroup(gunGroup);
        rbG11.setToggleGroup(gunGroup);
        rbHK416.setSelected(true);

        MenuBar menuBar = new MenuBar();
        Menu menuLevel = new Menu("難易度");

        MenuItem easy = new MenuItem("EASY");
        MenuItem hard = new MenuItem("HARD");
        // MenuEventHandler compares these ids, so changing them changes how the mode is chosen.
        easy.setId("EASY");
        hard.setId("HARD");
        menuLevel.getItems().add(easy);
        menuLevel.getItems().add(hard);

        Menu menuHelp = new Menu("操作説明");
        MenuItem manual = new MenuItem("操作方法を見る");
        menuHelp.getItems().add(manual);

        menuBar.getMenus().add(menuLevel);
        menuBar.getMenus().add(menuHelp);

        // Actions from the menu items bubble up to their parent Menu, so one handler here serves
        // both items, with the clicked MenuItem as the event target.
        menuLevel.addEventHandler(ActionEvent.ANY, new MenuEventHandler());//内部クラスでコマンドパターンを実現

        startButton.addEventHandler(ActionEvent.ANY, new StartButtonHandler());//内部クラスでコマンドパターンを実現
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, new EnemyClickHandler());//内部クラスでコマンドパターンを実現
        manual.addEventHandler(ActionEvent.ANY, new HelpMenuHandler());//内部クラスでコマンドパターンを実現
        resetButton.addEventHandler(ActionEvent.ANY, new ResetHandler());//内部クラスでコマンドパターンを実現

        // Both buttons get the same kind of handler, which reads the selection state rather than
        // the event source.
        rbHK416.addEventHandler(ActionEvent.ANY, new GunChangeHandler());//内部クラスでコマンドパターンを実現
        rbG11.addEventHandler(ActionEvent.ANY, new GunChangeHandler());//内部クラスでコマンドパターンを実現

        gunView = new ImageView(currentGun);
        gunView.setFitWidth(300);
        gunView.setFitHeight(300);
        gunView.setPreserveRatio(true);

        killLabel = new Label("撃破回数: 0");
        avgTimeLabel = new Label("平均反応時間: 0 ms");
        fastestTimeLabel = new Label("最速反応時間: 0 ms");
        killLabel.setFont(new Font(16));
        avgTimeLabel.setFont(new Font(16));
        fastestTimeLabel.setFont(new Font(16));

        VBox right = new VBox();//右側のパネルのみ使う
        right.setSpacing(10);//10px
        right.setPadding(new Insets(10));//10px
        right.setPrefWidth(500);//幅500px（固定）

        ObservableList<Node> ol = right.getChildren();//子ノード一覧を取得
        ol.add(startButton);
        ol.add(resultArea);
        ol.add(new Label("銃選択"));
        ol.add(rbHK416);
        ol.add(rbG11);
        ol.add(gunView);
        ol.add(killLabel);
        ol.add(avgTimeLabel);
        ol.add(fastestTimeLabel);
        ol.add(resetButton);

        BorderPane mainPane = new BorderPane();
        mainPane.setTop(menuBar);
        mainPane.setCenter(canvas);
        mainPane.setRight(right);//右側のVBoxのみ配置 左はcanvas


        // Sceneに設定
        scene = new Scene(mainPane);
        
        // カーソルを銃画像にする
        scene.setCursor(new ImageCursor(currentGun, currentGun.getWidth() / 2, currentGun.getHeight() / 2));
        
        stage.setScene(scene);
        stage.setTitle("早撃ちAR訓練場");
        stage.show();

        // Paints the background once after the stage is shown, before any target exists.
        drawBackground();
    }

    private class MenuEventHandler implements EventHandler<ActionEvent> {
    
        public void handle(ActionEvent e) {
            MenuItem mi = (MenuItem) e.getTarget();
            // Any id other than HARD means easy mode, and the change only takes effect on the next
            // drawEnemy call.
            hardMode = mi.getId().equals("HARD");
            
        }
    }

    private class StartButtonHandler implements EventHandler<ActionEvent> {
        public void handle(ActionEvent e) {
            // Pressing start while a target is showing disables hits at once and erases it, so
            // that target can no longer be scored.
            active = false;
            drawBackground();
            resultArea.appendText("索敵中・・・\n");
            Thread r = new Thread(new Runnable() {
                public void run() {                    
                    final Thread self = Thread.currentThread();
                    try {
                        // nextInt(2000) gives 0 to 1999, so the wait is 1000 to 2999 ms.
                        Thread.sleep(1000 + rand.nextInt(2000));//ランダムで1〜3秒待つ
                    } catch (InterruptedException ex) {
                        
                    }
                    Platform.runLater(new Runnable() {
                        public void run() {
                        // If start is pressed twice, the first thread wakes while search already
                        // holds the second thread, so it returns and only one target appears.
                        if (search != self) return;//後から押された索敵だけが敵を出す
                        drawEnemy();
                        // Taken after drawing and on the same thread that handles clicks, so a
                        // click cannot be measured before the target exists.
                        startTime = System.currentTimeMillis();
                        active = true;
                        }
                    });
                }
            });
            search = r;
            r.start();
        }
    }

    private class GunChangeHandler implements EventHandler<ActionEvent> {
        public void handle(ActionEvent e) {
            // The selected radio button is read here, so the same code runs whichever button fired
            // the event.
            if (rbG11.isSelected()) {//G11かHK416か判断して処理
                currentGun = gunG11;
                resultArea.appendText("【G11】\n" + 
                        "ドイツの銃器メーカー、H&K社によって開発された無薬莢弾を用いた自動小銃\n" +
                        "ケースレス弾薬を使用するため排莢の必要がなく射撃サイクルは単純である\n" +
                        "バースト射撃での発射速度は2,000発/分と極めて高く、弾薬小ささから装弾数も多い\n" +
                        "しかし、汎用性のなさ、冷戦終結に伴う予算削減により少数が配備されたにとどまった\n\n");
            } else {
                currentGun = gunHK416;
                resultArea.appendText("【HK416】\n" +
                        "ドイツの銃器メーカー、H&K社が開発したカービンタイプのアサルトライフルである\n" +
                        "従来のAR-15系列から作動の確実性と耐久性の向上を企図している\n" +
                        "20,000発以上発射しても銃口初速が衰えず、命中精度が維持できるとされている\n" +
                        "テストでは泥水に漬けた直後でもそのまま正常に動作するという耐久性能を見せている\n\n"
                );
            }
            // The cursor hotspot sits at the centre of the gun image, the same as in start.
            scene.setCursor(new ImageCursor(currentGun,currentGun.getWidth()/2,currentGun.getHeight()/2));
            gunView.setImage(currentGun);//ゲーム画面の銃画像も更新
        }
    }

    // === 描画メソッド ===============================================
    private void drawBackground() {
        gc.clearRect(0, 0, CANVAS_W, CANVAS_H);
        gc.drawImage(background, 0, 0, CANVAS_W, CANVAS_H);
    }

    private void drawEnemy() {
        if (hardMode) {//ハードモードのみ位置ランダム
            // The bound 1100 gives x from 0 to 1099, so the 100-px target always fits inside the
            // 1200-px width; y ranges from 0 to 699 in the same way.
            enemyX = rand.nextInt((int)(CANVAS_W - enemyW));
            enemyY = rand.nextInt((int)(CANVAS_H - enemyH));
        } else {
            // On easy the target's top-left is (550, 350), which centres the 100×100 box on the
            // 1200×800 canvas.
            enemyX = (CANVAS_W - enemyW) / 2.0;//それ以外は真ん中
            enemyY = (CANVAS_H - enemyH) / 2.0;
        }
        gc.drawImage(enemy, enemyX, enemyY, enemyW, enemyH);
    }

    private class EnemyClickHandler implements EventHandler<MouseEvent> {
        public void handle(MouseEvent event) {
            if (!active) return;//enemyがでていないないときは何もしない

            double x = event.getX();//クリックの座標取得
            double y = event.getY();

            // Edges count as hits: on easy any x from 550 to 650 and any y from 350 to 450 scores.
            if (x >= enemyX && x <= enemyX + enemyW
            && y >= enemyY && y <= enemyY + enemyH) {//クリック座標判定

                // Cleared before the stats are updated, so a second quick click on the same target
                // is not counted twice.
                active = false;

                // System.currentTimeMillis gives milliseconds, so the reported time has
                // millisecond granularity.
                long reactionTime = System.currentTimeMillis() - startTime;//反応時刻の計算
                resultArea.appendText("撃破時間: " + reactionTime + " ms\n");
                killCount++;
                total += reactionTime ;
                // The first kill after start-up or a reset always replaces 999999; after that only
                // a strictly smaller time does.
                if (fastestTime > reactionTime){
                fastestTime = reactionTime ;
                }
                // Integer division truncates: total 1001 over 2 kills shows 500 ms.
                long avg = total / killCount;

                killLabel.setText("撃破回数: " + killCount);
                avgTimeLabel.setText("平均撃破時間: " + avg + " ms");
                fastestTimeLabel.setText("最速撃破時間: " + fastestTime + " ms");

                // The explosion is drawn over the target in the same box, with no background
                // redraw first.
                gc.drawImage(bom, enemyX, enemyY, enemyW, enemyH);

                // Each hit starts its own timer thread, which sleeps 500 ms and then redraws the
                // bare background on the FX thread.
                Thread r = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {}
                        Platform.runLater(new Runnable(){
                            public void run() {
                                drawBackground();
                            }
                        });
                    }
                });
            r.start();//敵を消すのはそれぞれのスレッド

            }
        }
    }

    private class HelpMenuHandler implements EventHandler<ActionEvent> {
        public void handle(ActionEvent e) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("操作説明");
            alert.setHeaderText("早撃ちAR訓練場 操作方法");
            alert.setContentText(
            "【操作方法】\n" +
            "「戦闘開始！」をクリックで開始します\n" +
            "敵が現れたらクリックで撃破してください\n" +
            "難易度はメニューから変更できます\n\n" +
            "【難易度】\nEasy： 中央に出現\nHard： ランダム位置に出現\n");
            // showAndWait keeps this handler waiting until the dialog is closed.
            alert.showAndWait();//表示
        }
    }

    private class ResetHandler implements EventHandler<ActionEvent> {
        public void handle(ActionEvent e) {
            // Only the statistics are reset; active and search stay as they are, so a target still
            // on screen can be hit and counted.
            killCount = 0;
            total = 0;
            // Restores the same start value as the field declaration, so the next kill becomes the
            // fastest.
            fastestTime = 999999;//defaultにセット
            killLabel.setText("撃破回数: 0");
            avgTimeLabel.setText("平均撃破時間: 0 ms");
            fastestTimeLabel.setText("最速撃破時間: 0 ms");
            resultArea.appendText("成績をリセットしました\n");
        }
    }

    public static void main(String[] args) {
        // launch creates an RF instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
