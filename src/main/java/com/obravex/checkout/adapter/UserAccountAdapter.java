/*
 * Shows a list of accounts, each row giving the account and its store name. A tapped row's
 * AccountInfo goes to the listener set with setItemClickedListener. The constructor keeps the
 * given list by reference and reads its size on every count, so changes show once the owner
 * notifies the adapter.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.R;
import com.obravex.checkout.model.AccountInfo;

import java.util.List;

public class UserAccountAdapter extends RecyclerView.Adapter<UserAccountAdapter.ViewHolder> {

  private List<AccountInfo> accounts;

  public interface ItemClickedListener {
    void onClicked(AccountInfo accountInfo);
  }

  private ItemClickedListener itemClickedListener;

  public UserAccountAdapter(List<AccountInfo> accounts) {
    this.accounts = accounts;
  }

  public void setItemClickedListener(ItemClickedListener listener) {
    itemClickedListener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated against the parent without attaching, so the item layout's params apply and
    // RecyclerView attaches the view itself.
    Context context = parent.getContext();
    View itemView = LayoutInflater.from(context)
        .inflate(R.layout.user_account_item, parent, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final AccountInfo accountInfo = accounts.get(position);
    holder.userAccountName.setText(accountInfo.account);
    holder.userAccountStore.setText(accountInfo.accountStoreName);

    // The listener field is read at click time, so one set after binding still gets clicks. With
    // none set, clicks are ignored.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (itemClickedListener != null) {
          itemClickedListener.onClicked(accountInfo);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return this.accounts.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private TextView userAccountName;
    private TextView userAccountStore;

    public ViewHolder(View view) {
      super(view);
      userAccountName = view.findViewById(R.id.userAccountName);
      userAccountStore = view.findViewById(R.id.userAccountStore);
    }
  }
}
