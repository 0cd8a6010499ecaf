/*
 * Shows a fixed list of questions and answers in a RecyclerView. onCreateView inflates the layout
 * and builds a list holding one hard-coded entry. It passes the list to showResult, which attaches
 * a linear layout manager and an adapter that binds each entry's question and answer to a card
 * row.
 */
package com.jaltetix.m00.oscard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.model.FAQ;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends Fragment {
    /**
     * Stored so showResult can look up the RecyclerView; it must be set before showResult is
     * called.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_faq, container, false);
        List<FAQ> faqList = new ArrayList<>();
        // The list holds references, so each further entry needs its own FAQ instance; re-setting
        // this one would change the row already added.
        FAQ faq = new FAQ();

        faq.setQuestion("臺灣職安卡有什麼用途?");
        faq.setAnswer("勞工參加「一般安全衛生教育訓練6小時（含營造業作業）」後，職安署將發放臺灣職安卡，此卡片屬於全國通用之卡片，當勞工更換地區服務時仍屬有效之訓練證明。");
        faqList.add(faq);

        showResult(faqList);
        return view;
    }

    private void showResult(List<FAQ> faqs) {
        RecyclerView faqRecyclerView = view.findViewById(R.id.rvFAQ);
        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip re-measuring on updates.
        faqRecyclerView.setHasFixedSize(true);
        // With no orientation given, LinearLayoutManager lays the rows out vertically.
        faqRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        faqRecyclerView.setAdapter(new FAQAdapter(faqs));
    }

    private class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.ViewHolder> {
        /**
         * Kept by reference, so getItemCount and onBindViewHolder read the list passed to the
         * constructor.
         */
        private List<FAQ> FAQList;

        FAQAdapter(List<FAQ> FAQList) {
            this.FAQList = FAQList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvQuestion, tvAnswer;

            ViewHolder(View itemView) {
                super(itemView);
                tvQuestion = itemView.findViewById(R.id.tvQuestion);
                tvAnswer = itemView.findViewById(R.id.tvAnswer);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_faq, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position is always below getItemCount, so it indexes a valid entry.
            FAQ faq = FAQList.get(position);
            holder.tvQuestion.setText(faq.getQuestion());
            holder.tvAnswer.setText(faq.getAnswer());
        }

        @Override
        public int getItemCount() {
            return FAQList.size();
        }
    }
}
