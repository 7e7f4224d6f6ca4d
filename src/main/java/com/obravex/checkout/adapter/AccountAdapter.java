/*
 * Lists stored accounts in a RecyclerView and lets the user remove one after a yes/no confirmation
 * dialog. A confirmed removal first asks AccountManager to drop the stored account, then removes
 * the same object from the adapter's list and rebinds. It then tells the optional callback that
 * accounts changed and, when the list has become empty, that none are left. The list given to
 * setAccounts is held by reference, so removals also change the caller's list.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.R;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.AccountManager;
import com.obravex.checkout.model.AccountInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

    private Context context;
    private List<AccountInfo> accounts;
    private AccountCallback accountCallback;

    /**
     * accountChanged fires after every confirmed removal, and hasNoAccount fires additionally when
     * that removal left the list empty.
     */
    public interface AccountCallback {
        void accountChanged();
        void hasNoAccount();
    }

    public AccountAdapter(Context context) {
        this.context = context;
        // Starting with an empty list makes getItemCount return 0 until setAccounts is called.
        this.accounts = new ArrayList<>();
    }

    public void setCallback(AccountCallback callback) {
        accountCallback = callback;
    }

    /**
     * Stores the caller's list as is and rebinds every row; passing null would make getItemCount
     * throw.
     */
    public void setAccounts(List<AccountInfo> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
        return new AccountAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountAdapter.ViewHolder holder, int position) {
        // The row's object is captured rather than its position, so the dialog still acts on the
        // right account even if rows shift before the user answers.
        final AccountInfo accountInfo = accounts.get(position);
        holder.accountName.setText(accountInfo.account);
        holder.accountStore.setText(accountInfo.accountStoreName);
        holder.removeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the positive button removes anything; the negative one just closes the
                // dialog.
                DialogManager.createDialog(context,
                    null,
                    context.getString(R.string.sure_to_logout),
                    context.getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Stored data is removed before the in-memory list, so callbacks that
                            // run afterwards see both already updated.
                            AccountManager.removeAccount(context, accountInfo);

                            // remove(Object) drops the first element equal to this account, not an
                            // index, so a stale position cannot remove the wrong row.
                            accounts.remove(accountInfo);
                            notifyDataSetChanged();
                            // Without a callback the removal still happens, just with no
                            // notification.
                            if (accountCallback != null) {
                                accountCallback.accountChanged();
                                // hasNoAccount is only reached when a callback is set, and always
                                // after accountChanged.
                                if (accounts.size() == 0) {
                                    accountCallback.hasNoAccount();
                                }
                            }
                        }
                    },
                    context.getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    false, null).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Caches the three row views once per inflated item so binding does not repeat the lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView accountName;
        private TextView accountStore;
        private TextView removeAccount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            accountName = itemView.findViewById(R.id.accountName);
            accountStore = itemView.findViewById(R.id.accountStore);
            removeAccount = itemView.findViewById(R.id.removeAccount);
        }
    }
}
