package com.brimetra.cardassessor.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.brimetra.cardassessor.Fragments.LiveChatFragment;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.R;

/**
 * Buyer side of a live break: plays the break's stream and shows its live chat, from which sale
 * items are bought.
 */
public class BuyerPlayerActivity extends BaseActivity {

    private static final String TAG = BuyerPlayerActivity.class.getSimpleName();
    public static final String DILLY_LIVE_BREAK_INFO = "DILLY_LIVE_BREAK_INFO";
    private DillyBreakResponseInfo mDillyBreak;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_player);

        mDillyBreak = (DillyBreakResponseInfo) getIntent().getSerializableExtra(DILLY_LIVE_BREAK_INFO);

        Bundle bundle = new Bundle();
        bundle.putSerializable(DILLY_LIVE_BREAK_INFO, mDillyBreak);
        // After recreation the fragment manager restores the chat, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.buyer_player_container_view, LiveChatFragment.class, bundle)
                    .commit();
        }

        initUI();
    }

    private void initUI() {
        findViewById(R.id.buyer_player_imageview_dismiss).setOnClickListener(view -> onBackPressed());

        VideoView playerVideoView = findViewById(R.id.buyer_player_videoview_player);
        playerVideoView.setVideoURI(Uri.parse(mDillyBreak.playbackUrl));
        playerVideoView.start();
    }
}
