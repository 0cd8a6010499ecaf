/*
 * Shows the user's training records grouped by year, newest year first. onCreateView decrypts the
 * stored training JSON, parses it into a set, and collects the distinct years from each record's
 * formatted date. For each year it adds an orange year header followed by a RecyclerView of that
 * year's records, in reverse of their natural order. Every year gets its own list and adapter
 * instance appended to llTraining.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.TrainingInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 訓練紀錄頁
 *
 */
public class TrainingFragment extends Fragment {

    private View view;
    private LinearLayout llTraining;
    /**
     * Decrypted training JSON, filled by loadSharedPreferences before it is parsed.
     */
    private String trainingInfoJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_training, container, false);

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        // Must precede the fromJson call, which reads trainingInfoJson.
        loadSharedPreferences();

        //訓練資料
        Type trainingSetType = new TypeToken<Set<TrainingInfo>>() {}.getType();
        Set<TrainingInfo> trainingInfoSet = gson.fromJson(trainingInfoJson, trainingSetType);

        //年份的資料集合
        Set<Integer> yearSet = new LinkedHashSet<>();
        for (TrainingInfo trainingInfo : trainingInfoSet) {
            //取得民國年
            String year = Util.getChineseDate(trainingInfo.getTrDate(), false).split("/")[0];
            // Only records with a non-null date contribute a year.
            if (trainingInfo.getTrDate() != null) {
                //加入集合內
                yearSet.add(Integer.parseInt(year));
            }
        }

        // Numeric sort then reverse gives newest first: {110, 112, 111} becomes 112, 111, 110.
        // Sorting as integers avoids string order, where "99" would rank above "100".
        List<Integer> yearArrayList = new ArrayList<>(yearSet);
        //做排序
        Collections.sort(yearArrayList);
        //反轉順序：由新到舊
        Collections.reverse(yearArrayList);

        //擷取年份轉換為陣列(Integer->String)，用此方式做轉換
        List<String> yearList = new ArrayList<>(yearArrayList.size());
        for (Integer integer : yearArrayList) {
            yearList.add(String.valueOf(integer));
        }
        //取得年份陣列
        String[] years = yearList.toArray(new String[0]);

        //每個年份做訓練紀錄
        for (String year : years) {
            //年份TextView
            TextView tvYear = new TextView(getActivity());
            //訓練紀錄年份
            tvYear.setText(year);
            //字體大小
            tvYear.setTextSize(22);
            //字體顏色
            tvYear.setTextColor(getResources().getColor(R.color.colorOrange));
            //獲得焦點
            tvYear.setFocusable(true);
            //觸控模式也能保留取得焦點的狀態
            tvYear.setFocusableInTouchMode(true);
            // The header is added before its list, so the container alternates header, list,
            // header, list.
            llTraining.addView(tvYear);

            //待秀的訓練資料
            List<TrainingInfo> trainingList = new ArrayList<>();
            // The whole set is scanned once per year and records are matched by the same
            // date-split rule.
            for (TrainingInfo trainingInfo : trainingInfoSet) {
                //轉換為民國年，取得該年的訓練資料
                if (Util.getChineseDate(trainingInfo.getTrDate(), false).split("/")[0].equals(year)) {
                    trainingList.add(trainingInfo);
                }
            }
            //對陣列內資料做排序
            Collections.sort(trainingList);
            //反轉資料排序
            Collections.reverse(trainingList);
            //顯示訓練資料
            showResult(trainingList);
        }

        return view;
    }

    private void findViews() {
        llTraining = view.findViewById(R.id.llTraining);
    }

    private void loadSharedPreferences() {
        //讀取基本個人資料
        SharedPreferences preferenceGetter = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        //加密後的勞動部訓練資料
        String encryptedTrainingInfo = preferenceGetter.getString("trainingInfo", "");
        //勞動部訓練資料
        trainingInfoJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(encryptedTrainingInfo, "trainingInfo_IV");
    }

    /**
     * Builds a vertical RecyclerView for one year's records and appends it to llTraining.
     */
    private void showResult(List<TrainingInfo> trainingList) {
        //建構RecyclerView
        RecyclerView rvTraining = new RecyclerView(getActivity());
        //具有固定的畫面高度
        rvTraining.setHasFixedSize(true);
        //關閉巢狀滑動
        rvTraining.setNestedScrollingEnabled(false);
        //設定排列方式：垂直
        rvTraining.setLayoutManager(new LinearLayoutManager(getActivity()));
        //設定RecyclerView的轉接器
        rvTraining.setAdapter(new TrainingAdapter(trainingList));
        llTraining.addView(rvTraining);
    }

    /**
     * Binds one year's training records to cardview_training cards.
     */
    private class TrainingAdapter extends RecyclerView.Adapter<TrainingAdapter.ViewHolder> {
        //訓練資料
        private List<TrainingInfo> trainingList;

        //建構子 - 接收訓練資料
        TrainingAdapter(List<TrainingInfo> trainingList) {
            this.trainingList = trainingList;
        }

        //建立ViewHolder - 取View
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //建置View - 將layout的訓練紀錄檔案指定給View
            View trainingCard = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_training, parent, false);
            return new ViewHolder(trainingCard);
        }

        //綁定ViewHolder - 連結資料物件與資料欄位
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            //訓練資料
            TrainingInfo trainingInfo = trainingList.get(position);
            //課程代碼
            holder.tvTrId.setText(trainingInfo.getTrId());
            //訓練時間
            holder.tvTrDate.setText(Util.getChineseDate(trainingInfo.getTrDate(), false));
            //訓練時數
            holder.tvTrHr.setText(trainingInfo.getTrHr());
            //主辦單位
            holder.tvOrganizer.setText(trainingInfo.getOrganizer());
            //課程名稱
            holder.tvTrName.setText(trainingInfo.getTrName());
            //若為復訓紀錄，則秀出「復訓」標記
            if ("Y".equals(trainingInfo.getIsReTrainingRecord())) {
                holder.tvReTrainingMark.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // One card per record of that year.
            return trainingList.size();
        }

        //ViewHolder類別
        class ViewHolder  extends RecyclerView.ViewHolder {
            /**
             * Views in a single training card, looked up once when the holder is created.
             */
            private TextView tvTrId, tvTrDate, tvTrHr, tvOrganizer, tvTrName, tvReTrainingMark;

            ViewHolder(View view) {
                super(view);
                //課程代碼
                tvTrId = view.findViewById(R.id.tvTrId);
                //訓練時間
                tvTrDate = view.findViewById(R.id.tvTrDate);
                //訓練時數
                tvTrHr = view.findViewById(R.id.tvTrHr);
                //主辦單位
                tvOrganizer = view.findViewById(R.id.tvOrganizer);
                //課程名稱
                tvTrName = view.findViewById(R.id.tvTrName);
                //復訓紀錄
                tvReTrainingMark = view.findViewById(R.id.tvReTrainingMark);
            }
        }
    }
}
