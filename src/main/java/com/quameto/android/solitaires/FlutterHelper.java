/*
 * Manages one cached Flutter engine running the "mainSecondary" Dart entry point and drives
 * navigation inside it from native code. getFlutterEngine looks the engine up in
 * FlutterEngineCache and creates, starts and caches it only when it is missing, so later
 * messengers and activities share it. The first getNavigationRouteApi call builds the navigation
 * channel and registers the color, product-info and card-set handlers on the same messenger. Each
 * show method asks Dart to navigate and opens FlutterActivityIntegrated on the cached engine only
 * in the reply callback, while updateEndGamePage only navigates. The nested providers answer
 * Dart's requests for theme colors and for app name, version and icon.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterMain;

import java.io.ByteArrayOutputStream;

public enum FlutterHelper {
    flutterHelper;

    FlutterEngine getFlutterEngine() {
        return getFlutterEngine(CardGameApplication.getAppContext());
    }

    /**
     * The id must match the one given to CachedEngineIntentBuilder in startFlutterActivity, or the
     * activity cannot find this engine. The context passed on the first call is the one used to
     * build the engine.
     */
    FlutterEngine getFlutterEngine(Context context) {
        String engineId = "com.quameto.android.solitaire.klondike";

        // Try to find existing engine.
        FlutterEngine flutterEngine = FlutterEngineCache
                .getInstance()
                .get(engineId);

        if (flutterEngine != null) {
            return flutterEngine;
        }

        // Create new engine.
        flutterEngine = new FlutterEngine(context);

        // Execute app code.
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(
                        FlutterMain.findAppBundlePath(),
                        "mainSecondary"));

        // Cache engine.
        FlutterEngineCache
                .getInstance()
                .put(engineId, flutterEngine);

        return flutterEngine;
    }

    /**
     * Creates and starts the engine if none is cached yet.
     */
    BinaryMessenger getBinaryMessenger() {
        return getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    FlutterGate.NavigationRouteApi navigationRouteApi;

    /**
     * Created lazily. The first call also forces PlatformColorsProvider and ProductInfoProvider to
     * initialise, and their constructors register their handlers on the same messenger; the
     * card-set generation is registered there too.
     */
    FlutterGate.NavigationRouteApi getNavigationRouteApi() {
        // The null check makes the channel setup below run only while the field is unset, normally
        // once per process.
        if (navigationRouteApi == null) {
            navigationRouteApi = new FlutterGate.NavigationRouteApi(getBinaryMessenger());
            // touching the enum constants registers the colors and product info providers
            PlatformColorsProvider.platformColorsProvider.ordinal();
            ProductInfoProvider.productInfoProvider.ordinal();
            CardsetsChannel.CardsetGeneratorApi.setUp(getBinaryMessenger(),
                    CardsetProvider.FlutterCardsetGenerator.flutterCardsetGenerator);
        }

        return navigationRouteApi;
    }

    void startFlutterActivity(Context context) {
        // Makes sure the engine is cached under the id before the intent refers to it.
        getFlutterEngine(context);
        context.startActivity(
                new FlutterActivity.CachedEngineIntentBuilder(FlutterActivityIntegrated.class,
                        "com.quameto.android.solitaire.klondike")
                        .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                        .build(context));
    }

    void showCardsetsPage(Context context) {
        FlutterGate.NavigationRouteApi api = getNavigationRouteApi();
        // The route is sent first and the activity is opened only in Dart's reply, so the page is
        // already switched when the activity appears.
        api.navigateToCardsetsPage(aVoid -> {
            Log.d("flutter", "showCardsetsPage returned");
            Utils.logAppEvent("FlutterShowCardsetsPage");
            startFlutterActivity(context);
        });
    }

    void showCreditsPage(Context context) {
        FlutterGate.NavigationRouteApi api = getNavigationRouteApi();
        api.navigateToCreditsPage(aVoid -> {
            Log.d("flutter", "showCreditsPage returned");
            startFlutterActivity(context);
        });
    }

    void showEndGamePage(Context context, FlutterGate.EndGameParams endGameParams) {
        FlutterGate.NavigationRouteApi api = getNavigationRouteApi();
        api.navigateToEndGame(endGameParams, aVoid -> {
            Log.d("flutter", "showEndGamePage returned");
            startFlutterActivity(context);
        });
    }

    void updateEndGamePage(Context context, FlutterGate.EndGameParams endGameParams) {
        FlutterGate.NavigationRouteApi api = getNavigationRouteApi();
        // Only pushes new params to the end-game page. No activity is started.
        api.navigateToEndGameUpdate(endGameParams, aVoid -> {
            Log.d("flutter", "showEndGamePage updated");
        });
    }

    enum PlatformColorsProvider implements FlutterGate.PlatformColorsApi {
        platformColorsProvider;

        /**
         * Runs once, when the constant is first used, and registers this instance as the Dart-side
         * handler. Getting the messenger creates the engine if needed.
         */
        PlatformColorsProvider() {
            FlutterGate.PlatformColorsApi.setup(FlutterHelper.flutterHelper.getBinaryMessenger(), this);
        }

        @Override
        public FlutterGate.PlatformColors getPlatformColors() {
            try {
                FlutterGate.PlatformColors colors = new FlutterGate.PlatformColors();

                // The adaptive-colors preference falls back to a resource default. The dominant
                // color is set only when that option is on and a base color was stored, and
                // otherwise stays unset.
                if (CardGameApplication.getAppPrefs().getBoolean("extractColorsFromBackground",
                        CardGameApplication.getAppContext().getResources().getBoolean(R.bool.default_adaptive_colors))) {
                    if (CardGameApplication.getAppPrefs().contains("adaptiveColorBase")) {
                        // Casting the ARGB int to long sign-extends it. For example, opaque black
                        // 0xFF000000 becomes -16777216, not 4278190080; the same holds for the
                        // setters below.
                        colors.setDominantColor((long) CardGameApplication.getAppPrefs().getInt("adaptiveColorBase", 0));
                    }
                }

                RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
                colors.setColorPrimaryDefault((long) runtimeColoring.colorPrimaryDefault);
                colors.setColorPrimary((long) runtimeColoring.colorPrimary);
                colors.setColorPrimaryDark((long) runtimeColoring.colorPrimaryDark);
                colors.setColorPrimaryDarker((long) runtimeColoring.colorPrimaryDarker);
                colors.setColorPrimaryLight((long) runtimeColoring.colorPrimaryLight);
                colors.setColorAccent((long) runtimeColoring.colorAccent);
                colors.setColorText((long) runtimeColoring.colorText);
                colors.setColorTextTitle((long) runtimeColoring.colorTextTitle);
                colors.setDialogPanelGradientStart((long) runtimeColoring.dialogPanelGradientStart);
                colors.setDialogPanelGradientEnd((long) runtimeColoring.dialogPanelGradientEnd);
                colors.setMenuGradientStart((long) runtimeColoring.menuGradientStart);
                colors.setMenuGradientEnd((long) runtimeColoring.menuGradientEnd);

                return colors;
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
                return new FlutterGate.PlatformColors();
            }
        }
    }

    enum ProductInfoProvider implements FlutterGate.ProductInfoApi {
        productInfoProvider;

        ProductInfoProvider() {
            FlutterGate.ProductInfoApi.setup(FlutterHelper.flutterHelper.getBinaryMessenger(), this);
        }

        @Override
        public FlutterGate.ProductInfo getProductInfo() {

            PackageManager pm = CardGameApplication.getAppContext().getPackageManager();

            // Created outside the try, so the name and version set before a failure are still
            // returned.
            FlutterGate.ProductInfo info = new FlutterGate.ProductInfo();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(CardGameApplication.getAppContext().getPackageName(), 0);

                info.setApplicationName(packageInfo.applicationInfo.loadLabel(pm).toString());
                info.setApplicationVersion(packageInfo.versionName);

                Drawable appIconDrawable = packageInfo.applicationInfo.loadIcon(pm);
                // The icon is rendered square at its intrinsic width. A drawable with no intrinsic
                // size reports -1, which makes createBitmap throw, and the catch then returns what
                // was filled so far.
                int appIconSize = appIconDrawable.getIntrinsicWidth();

                Bitmap bmp = Bitmap.createBitmap(appIconSize, appIconSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                appIconDrawable.setBounds(0, 0, appIconSize, appIconSize);
                appIconDrawable.draw(canvas);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                info.setPngIcon(outStream.toByteArray());

                float density = Resources.getSystem().getDisplayMetrics().density;
                // Converts pixels to density-independent size with float division: a 192 px icon
                // at density 3.0 gives 64.0.
                info.setPngIconSize((double) (appIconSize / density));

            } catch (Throwable e) {
                // The error is reported and info is returned with whatever fields were already
                // set.
                AdWhirlUtil.NonFatalError.collectReport(e);
            }

            return info;
        }
    }
}
