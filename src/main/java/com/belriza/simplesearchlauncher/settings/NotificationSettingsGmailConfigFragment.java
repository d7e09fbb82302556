/*
 * Lets the user choose which mail-capable Google accounts on the device the Gmail notification
 * extractor watches. onCreate first checks the GET_ACCOUNTS permission, then copies the
 * extractor's enabled account names into a set and asks AccountManager for matching accounts
 * asynchronously, adding each result to the list adapter as the callback runs. Each row's switch
 * reads its state from that shared set, and every toggle edits the set and writes the whole set
 * back to the extractor. A missing permission or a failed account lookup pops the fragment off the
 * back stack instead of showing the list.
 */
package com.belriza.simplesearchlauncher.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.notification.NotificationController;
import com.belriza.simplesearchlauncher.notification.extractors.GmailExtractor;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationSettingsGmailConfigFragment extends Fragment {
    RecyclerView mRecyclerView;

    AccountListAdapter mAdapter;
    /**
     * Account names currently enabled; the one source every row's switch reads and writes, and a
     * HashSet, so adding a name that is already present leaves it unchanged.
     */
    Set<String>        mEnabledAccounts;

    NotificationController mController;
    GmailExtractor mExtractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = NotificationController.getInstance(getActivity());
        // The controller returns extractors by key; the cast throws ClassCastException if the
        // "extractor.gmail" entry is not a GmailExtractor.
        mExtractor = (GmailExtractor) mController.getExtractorByKey("extractor.gmail");
        // Feature filter passed to getAccountsByTypeAndFeatures so only "com.google" accounts that
        // report this feature are returned.
        String[] FEATURES_MAIL = { "service_mail" };
        // Without GET_ACCOUNTS the fragment removes itself and returns before the set and adapter
        // are built.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            getFragmentManager().popBackStack();
            return;
        }
        mEnabledAccounts = new HashSet<>();
        // A null result from the extractor is treated as no accounts enabled.
        String[] enabledAccounts = mExtractor.getEnabledAccounts();
        if (enabledAccounts != null) {
            for (String account : enabledAccounts) {
                mEnabledAccounts.add(account);
            }
        }
        mAdapter = new AccountListAdapter();
        // Asynchronous lookup; with a null handler AccountManager runs the callback on the main
        // thread, so rows may appear after the view is already on screen.
        AccountManager.get(getActivity()).getAccountsByTypeAndFeatures("com.google", FEATURES_MAIL,
                new AccountManagerCallback<Account[]>() {
            @Override
            public void run(AccountManagerFuture<Account[]> future) {
                try {
                    // getResult throws if the lookup was cancelled or failed; any exception lands
                    // in the catch below and leaves the screen.
                    Account[] accounts = future.getResult();
                    // A null or empty result leaves the list empty without leaving the screen.
                    if (accounts != null && accounts.length > 0) {
                        for (Account account : accounts) {
                            mAdapter.addAccount(account.name);
                        }
                    }
                } catch (Exception e) {
                    getFragmentManager().popBackStack();
                }
            }
        }, null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity_notification_gmail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.SwitchViewHolder> {
        /**
         * Display order is the order in which addAccount was called.
         */
        List<String> mAccounts;

        public AccountListAdapter() {
            mAccounts = Collections.synchronizedList(new ArrayList<String>());
        }

        /**
         * Appends without checking for duplicates, then redraws the whole list.
         */
        public void addAccount(String account) {
            mAccounts.add(account);
            notifyDataSetChanged();
        }

        @Override
        public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_activity_switch_item, parent, false);
            return new SwitchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SwitchViewHolder holder, int position) {
            // The switch state comes only from the shared set, so a recycled holder always shows
            // the state of its current account.
            final String account = mAccounts.get(position);
            final boolean enabled = mEnabledAccounts.contains(account);

            holder.mLabel.setText(account);
            // drop the listener of a recycled holder so it does not react to the new state
            holder.mSwitch.setOnCheckedChangeListener(null);
            holder.mSwitch.setChecked(enabled);
            holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        mEnabledAccounts.add(account);
                    } else {
                        mEnabledAccounts.remove(account);
                    }
                    // Sends the full set, not just the change; HashSet order is unspecified, so
                    // enabling "a" while the set holds "b" writes ["a","b"] or ["b","a"].
                    mExtractor.setEnabledAccounts(mEnabledAccounts.toArray(new String[]{}));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAccounts.size();
        }

        class SwitchViewHolder extends RecyclerView.ViewHolder {

            TextView mLabel;
            TextView mSubLabel;
            SwitchCompat mSwitch;

            /**
             * Looks up the row's views once per holder so binding does not search the view tree
             * again.
             */
            public SwitchViewHolder(View itemView) {
                super(itemView);
                // The label id comes from com.alronia.jigsaw.R, and the other two from the app's R.
                mLabel = (TextView) ButterKnife.findById(itemView, com.alronia.jigsaw.R.id.line1);
                mSubLabel = (TextView) ButterKnife.findById(itemView, R.id.line2);
                mSwitch = (SwitchCompat) ButterKnife.findById(itemView, R.id.item_switch);
            }

        }
    }
}
