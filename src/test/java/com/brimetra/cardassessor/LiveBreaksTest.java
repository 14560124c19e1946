package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.BuyerPlayerActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.PostDillyBreakActivity;
import com.brimetra.cardassessor.Activities.PostSaleItemActivity;
import com.brimetra.cardassessor.Activities.SellerBroadcastActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Dialogs.UpdateUsernameDialog;
import com.brimetra.cardassessor.Fragments.DillyLiveFragment;
import com.brimetra.cardassessor.Fragments.LiveChatFragment;
import com.brimetra.cardassessor.Model.RequestModel.PostLiveBreakRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.PostLiveBreakResponseInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;

public class LiveBreaksTest extends AppTestCase {

    /** Creates a break through the app's DillyLiveController, as the signed-in user. */
    static DillyBreakResponseInfo postBreak(String title, long startDate) {
        DillyBreakResponseInfo[] created = new DillyBreakResponseInfo[1];
        PostLiveBreakRequestInfo request = new PostLiveBreakRequestInfo();
        request.action = "create_live_break";
        request.title = title;
        request.startDate = startDate;
        DillyLiveController.getInstance().executePostLiveBreakTask("test", request, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                created[0] = ((PostLiveBreakResponseInfo) responseInfo).data;
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> created[0] != null);
        return created[0];
    }

    static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the given view in the list's laid-out rows, top to bottom. */
    static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), id));
        return out;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    private static void pickTomorrow(PostDillyBreakActivity host) {
        click(host.findViewById(R.id.post_dilly_break_edittext_start_time));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Follows to PostSaleItemActivity, saves (or, with a null name, deletes) the item and hands RESULT_OK back. */
    private static void saveItem(Activity host, String name, String price) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        PostSaleItemActivity item = next(PostSaleItemActivity.class);
        if (name == null) {
            click(item.findViewById(R.id.post_sale_item_button_delete_item));
        } else {
            ((EditText) item.findViewById(R.id.post_sale_item_edittext_item_name)).setText(name);
            ((EditText) item.findViewById(R.id.post_sale_item_edittext_item_price)).setText(price);
            click(item.findViewById(R.id.post_dilly_live_button_add_item));
        }
        waitFor(item::isFinishing);
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, null);
    }

    @Test
    public void liveTabShowsABreakThatGoesLiveAndAsksForAUsernameBeforeItsPlayer() {
        signUp(EMAIL, PASSWORD);
        DillyBreakResponseInfo liveBreak = postBreak("Friday break", 0);
        Context app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(OnboardingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        click(launcher.findViewById(R.id.onboarding_textview_skip));
        SignInActivity signIn = next(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_password)).setText(PASSWORD);
        click(signIn.findViewById(R.id.sign_in_button_sign_in));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HomeActivity home = next(HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.home_tablayout);
        tabs.getTabAt(4).select();
        View[] live = new View[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof DillyLiveFragment && f.isResumed()) live[0] = f.getView();
            return live[0] != null && live[0].findViewById(R.id.progress_circular).getVisibility() == View.GONE;
        });
        RecyclerView list = live[0].findViewById(R.id.dilly_live_recyclerview_live_breaks);
        assertEquals(View.VISIBLE, live[0].findViewById(R.id.dilly_live_textview_no_live_breaks_placeholder).getVisibility());

        BackendServer.setBreakLive(liveBreak.objectId, true);
        waitFor(() -> texts(list, R.id.live_breaks_textview_title).contains("Friday break"));
        click(list.getChildAt(0));
        UpdateUsernameDialog ask = (UpdateUsernameDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.update_username_edittext_username)).setText("ann_lee");
        click(ask.findViewById(R.id.update_username_button_update_username));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        BuyerPlayerActivity player = next(BuyerPlayerActivity.class);
        VideoView video = player.findViewById(R.id.buyer_player_videoview_player);
        assertEquals(liveBreak.playbackUrl, shadowOf(video).getVideoURIString());
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.buyer_player_container_view) instanceof LiveChatFragment);
    }

    @Test
    public void hostSavesABreakThenCreatesUpdatesAndDeletesASaleItem() {
        signUp(EMAIL, PASSWORD);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        View goLive = host.findViewById(R.id.post_dilly_live_button_go_live);
        waitFor(() -> host.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        assertNotEquals(View.VISIBLE, goLive.getVisibility());
        ((EditText) host.findViewById(R.id.post_dilly_break_edittext_title)).setText("Friday break");
        pickTomorrow(host);
        click(host.findViewById(R.id.post_dilly_break_button_save));
        waitFor(() -> goLive.getVisibility() == View.VISIBLE);

        RecyclerView items = host.findViewById(R.id.post_dilly_break_recyclerview_sale_items);
        click(host.findViewById(R.id.post_dilly_break_imageview_add_sale_item));
        saveItem(host, "Rookie card", "25");
        waitFor(() -> texts(items, R.id.sale_item_textview_title).equals(List.of("Rookie card")));
        click(items.getChildAt(0));
        saveItem(host, "Rookie card PSA 9", "30");
        waitFor(() -> texts(items, R.id.sale_item_textview_title).equals(List.of("Rookie card PSA 9")));
        click(items.getChildAt(0));
        saveItem(host, null, null);
        waitFor(() -> items.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aBreakSavedWithoutAStartDateShowsItsControlsAfterTheNextSave() {
        signUp(EMAIL, PASSWORD);
        postBreak("Friday break", 0);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        waitFor(() -> text(host.getWindow().getDecorView(), R.id.post_dilly_break_edittext_title).equals("Friday break"));
        View goLive = host.findViewById(R.id.post_dilly_live_button_go_live);
        assertNotEquals(View.VISIBLE, goLive.getVisibility());
        pickTomorrow(host);
        click(host.findViewById(R.id.post_dilly_break_button_save));
        waitFor(() -> goLive.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.findViewById(R.id.post_dilly_break_imageview_add_sale_item).getVisibility());
    }

    @Test
    public void goLiveStreamsToTheIngestServerSwapsCameraAndStopsAfterConfirmation() {
        signUp(EMAIL, PASSWORD);
        postBreak("Friday break", System.currentTimeMillis() + 86_400_000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        waitFor(() -> host.findViewById(R.id.post_dilly_live_button_go_live).getVisibility() == View.VISIBLE);
        click(host.findViewById(R.id.post_dilly_live_button_go_live));
        SellerBroadcastActivity seller = next(SellerBroadcastActivity.class);
        assertTrue(seller.getSupportFragmentManager().findFragmentById(R.id.seller_dashboard_container_view) instanceof LiveChatFragment);
        ViewGroup preview = seller.findViewById(R.id.seller_broadcast_linearlayout_preview_holder);
        waitFor(() -> preview.getChildCount() == 1);
        View backCamera = preview.getChildAt(0);
        TextView start = seller.findViewById(R.id.seller_broadcast_button_go_live);
        click(start);
        waitFor(() -> start.getText().toString().equals(seller.getString(R.string.live_breaks_live_title)));
        click(seller.findViewById(R.id.seller_broadcast_imageview_swap_camera));
        waitFor(() -> preview.getChildCount() == 1 && preview.getChildAt(0) != backCamera);

        seller.onBackPressed();
        assertTrue(!seller.isFinishing());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> start.getText().toString().equals(seller.getString(R.string.dilly_live_go_live_title)));
        assertTrue(seller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(seller).getResultCode());
    }
}
