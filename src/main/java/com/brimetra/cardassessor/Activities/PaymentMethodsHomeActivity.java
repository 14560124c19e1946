/*
 * Shows the user's saved payment cards in a vertically spaced list, and reloads them through
 * CardController each time the screen resumes, so a card added in AddPaymentMethodActivity appears
 * on return. initUI wires the views once from onCreate and gives the adapter the initial
 * mCardsList. getSavedCardsTask later replaces that reference with the server's list and passes it
 * to the adapter. The progress bar is shown before each request and hidden in both callbacks.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.CardAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsHomeActivity extends BaseActivity {

    private final static String TAG = PaymentMethodsHomeActivity.class.getSimpleName();

    private static final int VERTICAL_ITEM_SPACE = 40;

    private ProgressBar mProgressBar;
    private RecyclerView mPaymentMethodsRecyclerView;
    private CardAdapter mCardAdapter;

    /**
     * Starts empty so the adapter built in initUI has a list before the first response arrives;
     * each successful load replaces this reference rather than filling it.
     */
    private List<GetSavedPaymentCardsResponseInfo.Cards> mCardsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods_home);
        initUI();
    }

    private void initUI() {

        mProgressBar = findViewById(R.id.progress_circular);
        mPaymentMethodsRecyclerView = findViewById(R.id.payment_methods_recyclerview_payment_methods);
        mPaymentMethodsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mPaymentMethodsRecyclerView.setLayoutManager(layoutManager);
        mPaymentMethodsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mCardAdapter = new CardAdapter(this, mCardsList);
        mPaymentMethodsRecyclerView.setAdapter(mCardAdapter);

        ImageView imageView = findViewById(R.id.payment_methods_imageview_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentMethodsHomeActivity.this.onBackPressed();
            }
        });

        ImageButton imageButton = findViewById(R.id.payment_methods_imagebutton_add_payment_method);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaymentMethodsHomeActivity.this, AddPaymentMethodActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs after onCreate and on every return to the screen, so the list is fetched on first show
     * and refreshed after the add screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSavedCardsTask();
    }

    public void getSavedCardsTask() {
        // With no connection nothing is requested and the progress bar stays hidden, leaving the
        // last loaded list on screen.
        if (CommonUtils.isInternetAvailable(this) == false) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        CardController.getInstance().executeGetSavedCardTask(TAG, new IGetSavedPaymentCardView() {
            @Override
            public void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo respInfo) {
                mProgressBar.setVisibility(View.GONE);
                // A null response leaves the current list unchanged; only the progress bar is
                // hidden.
                if (respInfo != null) {
                    mCardsList = respInfo.data.cards;
                    mCardAdapter.setCardsList(mCardsList, true);
                }
            }

            @Override
            public void onGetSavedPaymentCardsError(String message, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // When checkRefreshTokenValidity returns false, the error dialog is skipped, so no
                // message is shown for that failure.
                if (checkRefreshTokenValidity(message, errorCode) == false) return;
                AppAlertDialog.showErrorDialog(PaymentMethodsHomeActivity.this, message);
            }
        });
    }
}
