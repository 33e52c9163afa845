/*
 * Runs a touch-driven game on a SurfaceView. A background thread loops every 10 ms: it applies any
 * pending scene request, moves up to 20 slot-based objects, and draws either the title image or
 * the play screen with a rotating dial. Meanwhile onTouchEvent, on the UI thread, writes the touch
 * position, grab and flick fields that the loop reads. Scene changes go through init:
 * surfaceCreated, a title-screen tap and sceneChange store a scene there, and the loop copies it
 * into scene and resets it to -1. Movement and dial angle come from ActionGame.values at indices
 * 4, 5 and 6.
 */
package link.doya.ehoumaki.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class ActionView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Logical drawing size. The surface buffer is fixed to it and touch coordinates are scaled
     * into it, so every position below is in these units.
     */
    public static final int SCREEN_WIDTH = 720;
    public static final int SCREEN_HEIGHT = 1200;
    /**
     * Scene ids are held in scene and init; init also uses -1 to mean no pending change.
     */
    public static final int S_TITLE = 0;
    public static final int S_PLAY = 1;
    public static final int S_GAMEOVER = 2;
    private static Random rand = new Random();

    private int scene = S_TITLE;
    private int init = S_TITLE;
    private SurfaceHolder holder;
    private Thread thread;

    private Bitmap[] bmpOpen = new Bitmap[1];
    //表示形
    public static final int IMG_COUNT = 4; //表示形の数

    /**
     * Every entry is loaded from the same drawable, so enemyType picks among identical images.
     */
    private Bitmap[] bmp = new Bitmap[IMG_COUNT];
    //背景
    public static final int BG_COUNT = 2; //背景数

    /**
     * Last touch position in logical units, written by onTouchEvent and read by the frame loop.
     */
    private float touchX = 0, touchY = 0;
    private boolean touchDown;
    private boolean touchUp;
    private boolean touchMove;
    boolean touchGen;
    /**
     * Index of the object held under the finger, or -1 when none is held.
     */
    private int touchTarget = -1;

    /**
     * Change in touch position between the last two events; on release it becomes the held
     * object's speed if touchAccel is set.
     */
    private float xAccel = 0;
    private float yAccel = 0;
    private boolean touchAccel;
    private Matrix matrix = new Matrix();
    private String message = null;

    int CX0, CX1, CY0, CY1;

    private int bg_scene = rand(BG_COUNT);

    private int mapMaxH = 30;
    private int[] mapH = new int[mapMaxH];

    //敵キャラの属性配列
    private int enemyMax = 20;   //敵キャラの最大数
    /**
     * Parallel per-slot arrays indexed 0 to enemyMax-1, allocated each time the title scene
     * initialises; enemySt 0 marks a free slot that creation and spawning may reuse, and nonzero
     * slots are drawn.
     */
    private int[] enemyX, enemyY, enemyW, enemyH;
    private int[] enemyDir;
    private float[] enemySpdX, enemySpdY, enemySpdDir;
    private int[] enemySt, enemyType;
    private int[] enemyAnime;

    boolean hitFlg;
    int r0, r1;

    /**
     * True while ActionGame.values[6] lies strictly between -175 and -155; it selects the
     * alternate dial and needle images.
     */
    private boolean ehouFLg = false;

    private Bitmap bmpCircle;
    private Bitmap bmpCircle2;
    private Bitmap bmpHari;
    private Bitmap bmpHari2;
    private Bitmap bmpBg;

    public ActionView(Context context) {
        super(context);
        bmpOpen[0] = readBitmap(context, "open0");
        bmpCircle = readBitmap(context, "compass");
        bmpCircle2 = readBitmap(context, "compass3");
        bmpHari = readBitmap(context, "hari200");
        bmpHari2 = readBitmap(context, "hari202");
        bmpBg = readBitmap(context, "back");

        //表示形
        for (int i = 0; i < IMG_COUNT; i++) {
            bmp[i] = readBitmap(context, "car1");
        }

        //　画面サイズ調整
        holder = getHolder();
        holder.addCallback(this);
        // Fixing the buffer at 720x1200 lets the system scale it to the view, so the drawing code
        // can use constant coordinates.
        holder.setFixedSize(SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    //　数値の乱数を発生させる
    private static int rand(int num) {
        // The unsigned shift clears the sign bit, giving 0 to 2^31-1, so the remainder is 0 to
        // num-1; rand(5) yields 0 to 4. num must be positive, since zero throws
        // ArithmeticException.
        return (rand.nextInt() >>> 1) % num;
    }

    //数値を文字列へ変換し、桁数分0で埋める
    private static String num2str(int num, int digit) {
        // Left-pads with zeros until the length reaches digit: num2str(7, 3) gives "007", while
        // longer values such as num2str(1234, 2) come back unchanged.
        String ret = num + "";
        while (ret.length() < digit) {
            ret = "0" + ret;
        }
        return ret;
    }

    //ビットマップを読み込む
    private static Bitmap readBitmap(Context context, String imgName) {
        //drawableフォルダからファイル名のリソースIDを探す
        int id = context.getResources().getIdentifier(
                imgName, "drawable", context.getPackageName());
        //アプリから読み込めるようにビットマップにして返す
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Setting init before starting the thread guarantees its first iteration runs the title
        // setup that allocates the object arrays.
        init = S_TITLE;    //　初期化フラッグを立てる
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The run loop stops at its next check once this no longer holds its thread.
        thread = null;    //　プログラムを終了させる
    }

    @Override
    public void run() {
        Canvas canvas;
        int i;
        // 文字を書く
        Paint paint = new Paint();

        // The loop continues only while thread still refers to this thread, so nulling it or
        // starting a newer thread in surfaceCreated ends this one.
        while (thread == Thread.currentThread()) {
            // A non-negative init is a pending scene request. It is copied and cleared before
            // setup, so a request made during setup survives to the next frame.
            if (init >= 0) {
                //　カウンタ初期化
                scene = init;
                init = -1;
                if (scene == S_TITLE) {
                    message = "Touch Start";
                    for (i = 0; i < mapMaxH; i++) {
                        mapH[i] = 1;
                    }
                    // The arrays are recreated on every return to the title, so all slots start
                    // free (enemySt 0) with zero speeds.
                    enemyX = new int[enemyMax];
                    enemyY = new int[enemyMax];
                    enemyW = new int[enemyMax];
                    enemyH = new int[enemyMax];
                    enemySpdX = new float[enemyMax];
                    enemySpdY = new float[enemyMax];
                    enemySpdDir = new float[enemyMax];
                    enemyDir = new int[enemyMax];
                    enemySt = new int[enemyMax];
                    enemyType = new int[enemyMax];
                    enemyAnime = new int[enemyMax];
                    for (i = 0; i < enemyMax; i++) {
                        enemyW[i] = 60;
                        enemyH[i] = 60;
                        enemyX[i] = SCREEN_WIDTH - enemyW[i];
                        // Stacks the slots 20 px apart at x 660; slot 19 starts at y 380.
                        enemyY[i] = enemyH[i] / 3 * i;
                        enemyType[i] = i % 7;
                        enemyAnime[i] = 0;
                        enemySpdDir[i] = rand(5);
                    }
                } else if (scene == S_PLAY) {
                    message = null;
                    // Clears touch state left over from the title screen so play starts with
                    // nothing held.
                    touchDown = false;
                    touchMove = false;
                    touchTarget = -1;
                } else if (scene == S_GAMEOVER) {
                    message = "Game Over";
                }
            }
            // lockCanvas can return null when no surface is available; the updates still run, but
            // drawing and posting are skipped.
            canvas = holder.lockCanvas();
            // 以下ゲーム処理
            if (scene == S_PLAY) {
                for (i = 0; i < enemyMax; i++) {
                    // The held object skips physics; its position is set from the touch point
                    // after this loop.
                    if (touchTarget == i) {
                        //タッチ移動中
                    } else {

                        //加速度によりスピードを変える
                        enemySpdX[i] -= ActionGame.values[5] / 80;
                        // Each frame subtracts values[5]/80 from the x speed and values[4]/80 from
                        // the y speed; a value of 8 changes the speed by 0.1.
                        enemySpdY[i] -= ActionGame.values[4] / 80;
                        // Friction of 0.1 per frame pulls toward zero; a speed of 0.05 overshoots
                        // to -0.05, and the int casts below keep such small speeds from moving
                        // anything.
                        if(enemySpdX[i]>0){
                            enemySpdX[i] -= 0.1;
                        }
                        if(enemySpdX[i]<0){
                            enemySpdX[i] += 0.1;
                        }
                        if(enemySpdY[i]>0){
                            enemySpdY[i] -= 0.1;
                        }
                        if(enemySpdY[i]<0){
                            enemySpdY[i] += 0.1;
                        }

                        // Casting truncates toward zero, so speeds between -1 and 1 leave the
                        // position unchanged and 3.9 moves 3 px.
                        enemyX[i] += (int) enemySpdX[i];
                        enemyY[i] += (int) enemySpdY[i];
                        // enemyDir is the angle in degrees passed to setRotate; it drops by the
                        // spin speed, 0 to 4 from rand(5), each frame.
                        enemyDir[i] -= (int) enemySpdDir[i];

                        //ドラッグ中はタッチ位置から遠ざかる
                        if (touchDown && touchTarget != -1) {
                            //方向をxy個別に判定
                            if (touchX < enemyX[i]) {
                                // While something is held, every other object gains 0.5 per axis
                                // away from the touch; this takes effect next frame, because the
                                // position was already updated.
                                enemySpdX[i] += 0.5;
                            } else {
                                enemySpdX[i] -= 0.5;
                            }
                            if (touchY < enemyY[i]) {
                                enemySpdY[i] += 0.5;
                            } else {
                                enemySpdY[i] -= 0.5;
                            }
                        }

                        //スピード
                        if (enemySpdX[i] > 20) {
                            // Caps each stored speed component to the range -20 to 20.
                            enemySpdX[i] = 20;
                        }
                        if (enemySpdY[i] > 20) {
                            enemySpdY[i] = 20;
                        }
                        if (enemySpdX[i] < -20) {
                            enemySpdX[i] = -20;
                        }
                        if (enemySpdY[i] < -20) {
                            enemySpdY[i] = -20;
                        }

                        //画面外判定
                        if (enemyX[i] < -enemyW[i]) {
                            enemyX[i] = SCREEN_WIDTH;
                        }
                        if (enemyY[i] < -enemyH[i]) {
                            enemyY[i] = SCREEN_HEIGHT;
                        }

                        if (enemyX[i] > SCREEN_WIDTH) {
                            enemyX[i] = -enemyW[i];
                        }
                        if (enemyY[i] > SCREEN_HEIGHT) {
                            enemyY[i] = -enemyH[i];
                        }

                        //掴む処理
                        if (touchDown && touchTarget == -1) {
                            if (enemyX[i] < (int) touchX && (enemyX[i] + enemyW[i]) > (int) touchX) {
                                if (enemyY[i] < (int) touchY && (enemyY[i] + enemyH[i]) > (int) touchY) {
                                    touchTarget = i;
                                    enemySpdX[i] = 0;
                                    enemySpdY[i] = 0;
                                }
                            }
                        }
                    }
                }

                //オブジェクトをうごかす
                // A lift on the UI thread may reset touchTarget meanwhile, so it is read once.
                int target = touchTarget;
                if (target >= 0 && touchMove) {
                    if (target >= 0) {
                        // Centres the held object on the finger, but only once a move event has
                        // arrived since the last lift.
                        enemyX[target] = (int) touchX - (enemyW[target] / 2);
                        enemyY[target] = (int) touchY - (enemyH[target] / 2);
                    }
                }

                //タッチ作成
                if (touchDown) {
                    // If no existing object was grabbed, a touch claims the first free slot,
                    // centres it under the finger as type 1 and holds it; with all 20 slots
                    // active, nothing is created.
                    if (touchTarget == -1) {
                        for (i = 0; i < enemyMax; i++) {
                            if (enemySt[i] == 0) {
                                enemySt[i] = 1;
                                enemyX[i] = (int) touchX - enemyW[i] / 2;
                                enemyY[i] = (int) touchY - enemyH[i] / 2;
                                enemyDir[i] = rand(360);
                                enemyType[i] = 1;
                                touchTarget = i;
                                break;
                            }
                        }
                    }
                }

                //敵生成
                if (rand(30) == 0) {
                    for (i = 0; i < enemyMax; i++) {
                        if (enemySt[i] == 0) {
                            enemySt[i] = 1;
                            enemyX[i] = -(enemyW[i] + (enemyW[i] * rand(5)));
                            enemyY[i] = rand(SCREEN_HEIGHT - 120) + 120;
                            enemyDir[i] = rand(360);
                            enemyType[i] = rand(IMG_COUNT);
                            enemySpdX[i] = rand(10);
                            enemySpdY[i] = rand(10);
                            enemySpdDir[i] = rand(5);
                            break;
                        }
                    }
                }
            }

            // 以下フレーム処理
            if (scene == S_TITLE) {

                // フレーム処理
                matrix.reset();

                // キャンバスに描き込み
                if (canvas != null) {
                    // 画面を白色に塗り潰す
                    canvas.drawColor(Color.WHITE);
                    // キャッシュから背景画像を描画
                    bmpOpen[0] = Bitmap.createScaledBitmap(
                            bmpOpen[0], SCREEN_WIDTH, SCREEN_HEIGHT, true /* filter */);
                    // The reset identity matrix draws the scaled image at the origin, filling the
                    // logical screen.
                    canvas.drawBitmap(bmpOpen[0], matrix, null);
                }
            } else if (scene == S_PLAY && canvas != null) {

                // フレーム処理
                matrix.reset();
                bmpBg = Bitmap.createScaledBitmap(
                        bmpBg, SCREEN_WIDTH, SCREEN_HEIGHT, true /* filter */);

                canvas.drawBitmap(bmpBg, matrix, null);

                //りんぎ描画
                if( ActionGame.values[6]> -175 && ActionGame.values[6] < -155 ){
                    if(ehouFLg==false){
                        ehouFLg = true;
                    }
                }else{
                    if(ehouFLg){
                        ehouFLg = false;
                    }
                }
                if(ehouFLg){
                    matrix.reset();
                    bmpCircle2= Bitmap.createScaledBitmap(bmpCircle2,576,576,true);
                    // The 576 px dial rotates by values[6] degrees about its own centre, then
                    // moves to (72, 312), which centres it at (360, 600), since (720-576)/2 = 72
                    // and (1200-576)/2 = 312.
                    matrix.setRotate((int)ActionGame.values[6],bmpCircle2.getWidth()/2,bmpCircle2.getHeight()/2);
                    matrix.postTranslate(72,312);
                    canvas.drawBitmap(bmpCircle2,matrix,null);

                    matrix.reset();
                    // The needle is 576*0.6 = 345.6, truncated to 345 px, and is offset by
                    // 360-172.8 and 600-172.8 so it sits unrotated, centred at about (360, 600).
                    bmpHari2= Bitmap.createScaledBitmap(bmpHari2,(int)(576*0.6f),(int)(576*0.6f),true);
                    matrix.postTranslate(360-576*0.3f,600-576*0.3f);
                    canvas.drawBitmap(bmpHari2,matrix,null);

                }else {
                    matrix.reset();
                    // Same placement as the alternate branch, using the normal dial and needle
                    // images.
                    bmpCircle = Bitmap.createScaledBitmap(bmpCircle, 576, 576, true);
                    matrix.setRotate((int)ActionGame.values[6], bmpCircle.getWidth() / 2, bmpCircle.getHeight() / 2);
                    matrix.postTranslate(72,312);
                    canvas.drawBitmap(bmpCircle, matrix, null);

                    matrix.reset();
                    bmpHari = Bitmap.createScaledBitmap(bmpHari, (int) (576 * 0.6f), (int) (576 * 0.6f), true);
                    matrix.postTranslate(360 - 576 * 0.3f, 600 - 576 * 0.3f);
                    canvas.drawBitmap(bmpHari, matrix, null);
                }
                //オブジェクト描画

                for (i = 0; i < enemyMax; i++) {
                    if (enemySt[i] != 0) {
                        int type = enemyType[i];

                        Bitmap bitmap;
                        matrix.reset();
                        //画像差し替え
                        if (touchTarget == i) {
                            // The held object pulses: enemyAnime runs 0, 1, 3, 7, 15 and then back
                            // to 0, enlarging the drawn image by that many pixels.
                            if (enemyAnime[i] < 10) {
                                enemyAnime[i] += (enemyAnime[i]) + 1;
                            } else {
                                enemyAnime[i] = 0;
                            }
                            bitmap = Bitmap.createScaledBitmap(bmp[type], enemyW[i] + enemyAnime[i], enemyH[i] + enemyAnime[i], true);
                        } else {
                            // Any object not being held is drawn at its normal size.
                            enemyAnime[i] = 0;
                            bitmap = Bitmap.createScaledBitmap(bmp[type], enemyW[i], enemyH[i], true);
                        }
                        // Rotation pivots on the centre of the unscaled box, so an enlarged held
                        // image grows toward the lower right.
                        matrix.setRotate(enemyDir[i], enemyW[i] / 2, enemyH[i] / 2);
                        matrix.postTranslate(enemyX[i], enemyY[i]);
                        canvas.drawBitmap(bitmap, matrix, null);
                    }
                }

                //タッチ位置表示
                if (touchDown) {
                    Paint p = new Paint();
                    p.setColor(Color.argb(155, 255, 155, 100));
                    p.setAntiAlias(true);

                    // Marks the touch point with a semi-transparent dot of radius 10.
                    canvas.drawCircle(touchX, touchY, 10, p);
                }
                // デバッグ文字表示
                if (message != null) {
                    // Centres the text horizontally by halving 720 minus its measured width, at
                    // baseline y 100.
                    canvas.drawText(message, (SCREEN_WIDTH - paint.measureText(message)) / 2, 100, paint);
                }
            }

            if (canvas != null) {
                // Each non-null canvas obtained from lockCanvas is unlocked and posted before the
                // next frame locks again.
                holder.unlockCanvasAndPost(canvas);
            }

            try {
                // The 10 ms pause keeps the loop at no more than about 100 iterations per second;
                // an interrupt is ignored and the loop carries on.
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    //　スマートフォンがタッチされた時に呼ばれる関数
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 状態を取得
        int tmpAction = event.getAction();

        // XY座標を取得
        float tmpX = event.getX() / getWidth() * SCREEN_WIDTH;
        // Both coordinates are scaled from view pixels to the 720x1200 logical space; on a 1080 px
        // wide view, a touch at x 540 becomes 360.
        float tmpY = event.getY() / getHeight() * SCREEN_HEIGHT;

        // タッチされた時
        switch (tmpAction & MotionEvent.ACTION_MASK) {
            // Masking strips the pointer index bits, so additional fingers report
            // ACTION_POINTER_DOWN or ACTION_POINTER_UP and match no case.
            case MotionEvent.ACTION_DOWN:
                if (scene == S_TITLE) {
                    // A tap on the title only queues play; the loop applies it on its next
                    // iteration.
                    init = S_PLAY;
                } else if (scene == S_PLAY) {
                    //タッチ位置記録
                    touchAccel = false;
                    // touchDown alone makes the next frame grab the object under the finger or
                    // create one.
                    touchDown = true;
                    touchUp = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scene == S_PLAY) {
                    // touchAccel still reflects the previous event here, because it is recomputed
                    // only after this switch. For example, a last move from (300, 500) to (320,
                    // 494) releases the object with speed (20, -6).
                    if (touchAccel) {
                        if(touchTarget>=0) {
                            //加速度に合わせて動かす
                            enemySpdX[touchTarget] = xAccel;
                            enemySpdY[touchTarget] = yAccel;
                        }

                    }
                    touchDown = false;
                    touchUp = true;
                    touchMove = false;
                    // The released object rejoins the physics update on the next frame.
                    touchTarget = -1;
                    touchAccel = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Set in any scene; cleared only on release or when play starts.
                touchMove = true;
                break;
        }

        // Delta from the previously stored touch point. A change of more than 5 units on either
        // axis while an object is held marks a flick.
        xAccel = tmpX - touchX;
        yAccel = tmpY - touchY;
        touchAccel = false;
        if(touchTarget>=0) {
            if (xAccel > 5.0f || yAccel > 5.0f || xAccel < -5.0f || yAccel < -5.0f) {
                touchAccel = true;
            }
        }
        // 保存
        touchX = tmpX;
        // Stored after the delta is taken, so the next event measures from this point.
        touchY = tmpY;

        // 処理完了
        return true;
    }

    public void sceneChange(int scene) {
        // Queues a scene for the loop to apply at the start of its next iteration; a negative
        // value queues nothing.
        init = scene;
    }
}
