/*
 * Shows a full-screen dialog with two linked lists of the user's plans: a left list with one row
 * per product group and a right list with the plans of the chosen group. onCreate fetches and
 * parses the plan text and keeps the first plan seen for each group id as that group's row. It
 * sorts those rows, shows the device id or a no-network message, and attaches both adapters. Both
 * adapters read the dialog's plans list through getPlansByGroup and reach each other through the
 * dialog's mainAdapter, subAdapter and recycler fields. They move D-pad focus by changing
 * selection fields and rebinding every row, so that the row bound as selected requests focus
 * itself.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Plan;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.task.DrawableUtils;
import com.welrovan.tvpay.util.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import krc.itv.auth.AuthClient;

/**
 * Two adapters, mainAdapter for groups and subAdapter for plans, are created together in onCreate
 * and only when at least one group exists. The row listeners call into both, so neither is used
 * before the other is set.
 */
public class OrderListDialog extends BaseDialog {
    private RecyclerView mainRecycler, subRecycler;
    private PlanMainAdapter mainAdapter;
    private PlanSubAdapter subAdapter;
    /**
     * Every parsed plan in parse order, or null if parsing gave null. getPlansByGroup and the
     * group sort both rescan this list, so it is the single source for per-group data.
     */
    private List<Plan> plans;
    /**
     * One representative plan per product group id, the first one met in plans. It stays null when
     * plans is null or empty, and the lists are then left without adapters.
     */
    private List<Plan> groupedPlans;
    private TextView deviceText;
    /**
     * Kept for the API client, the auth client, string lookups and the list layout managers.
     */
    private Context context;

    public OrderListDialog(Context context) {
        // The translucent, title-less full-screen theme lets the dialog cover the whole screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_orderlist);

        // The plan list is fetched and parsed synchronously inside onCreate, before any view is
        // set up.
        APIClient client = new APIClient(context);
        String jsonText = client.getUserPlanText();
        plans = ContentAPI.parserUserPlanList(jsonText, false);

        // Grouping keeps only the first plan of each group id, in parse order. For example, plans
        // with group ids 5, 5 and 7 give groupedPlans [first plan of 5, plan of 7]. Plans whose
        // product group is null are dropped here and are never matched by getPlansByGroup either.
        if (plans != null && plans.size() > 0) {
            List<Integer> ids = new ArrayList<>();
            groupedPlans = new ArrayList<>();
            for (Plan entity : plans) {
                if (entity.getProductGroup() != null) {
                    int id = entity.getProductGroup().getId();
                    if (!ids.contains(id)) {
                        ids.add(id);
                        groupedPlans.add(entity);
                    }
                }
            }
        }

        LinearLayout llList = findViewById(R.id.ll_list);
        LinearLayout llMain = findViewById(R.id.ll_main);
        TextView tvMainTitle = findViewById(R.id.tv_main_title);
        View mainLine = findViewById(R.id.view_line);
        mainRecycler = findViewById(R.id.rv_main);
        // The recyclers are not focusable, so D-pad focus lands on each row's text view, where the
        // key and focus listeners are attached.
        mainRecycler.setFocusable(false);
        mainRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        LinearLayout llSub = findViewById(R.id.ll_sub);
        TextView tvSubTitle = findViewById(R.id.tv_sub_title);
        View subLine = findViewById(R.id.view_sub_line);
        subRecycler = findViewById(R.id.rv_sub);
        subRecycler.setFocusable(false);
        subRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // Both lists use the one-pixel line decoration below, not the platform divider. The
        // platform VERTICAL constant only picks the orientation.
        mainRecycler.addItemDecoration(new CustomDividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        subRecycler.addItemDecoration(new CustomDividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        deviceText = findViewById(R.id.tv_device);
        ImageView desc = findViewById(R.id.img_desc);

        // The sizes, paddings, margins and text sizes here are passed as plain numbers to
        // AppUtils, which applies them to the views.
        AppUtils.setViewSize(llList, 1697, 784);
        //主框
        AppUtils.setViewSize(llMain, 634, 784);
        AppUtils.setViewSize(tvMainTitle, 634, 99);
        AppUtils.setViewSize(mainLine, 594, 1);
        //分框
        AppUtils.setViewSize(llSub, 1063, 834);
        AppUtils.setViewSize(tvSubTitle, 1063, 99);
        AppUtils.setViewSize(subLine, 1023, 1);

        AppUtils.setViewTextSize(tvMainTitle, 50f);
        AppUtils.setViewTextSize(tvSubTitle, 50f);

        AppUtils.setViewSize(mainRecycler, 634, 684);
        AppUtils.setViewSize(subRecycler, 1063, 684);

        AppUtils.setViewSize(desc, 424, 45);
        //看底部
        AppUtils.setViewSize(deviceText, 1697, 50);
        AppUtils.setViewTextSize(deviceText, 36f);
        AppUtils.setViewPadding(deviceText, 10, 0, 10, 0);

        AppUtils.setViewMargin(desc, 0, 0, 0, 40);

        // The device id is read only when a network is available. If creating the auth client or
        // reading the id throws IOException, the trace is printed and the text keeps whatever the
        // layout gave it.
        if (AppUtils.isNetworkConnected(context)) {
            AuthInfo authInfo = AppUtils.buildAuthInfo();
            try {
                AuthClient authClient = new AuthClient(context, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                String deviceId = authClient.getDeviceId();
                deviceText.setText(String.format(context.getString(R.string.system_info_device_id), deviceId.toUpperCase()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            deviceText.setText(context.getString(R.string.no_network));
        }

        // With no groups, neither adapter is created, so no row exists and no listener that uses
        // mainAdapter or subAdapter can run.
        if (groupedPlans != null && groupedPlans.size() > 0) {
            // Sorting by group puts groups that have a valid plan first, and newer groups before
            // older ones. sortPlans sorts in place and returns the same list.
            groupedPlans = sortPlans(groupedPlans, true);
            mainAdapter = new PlanMainAdapter(groupedPlans);
            mainAdapter.setSelectionEnabled(true);
            // The first group is marked selected while main selection is on, so its row requests
            // focus when it is bound.
            mainAdapter.setSelectedPlan(groupedPlans.get(0));
            mainRecycler.setAdapter(mainAdapter);

            // The right list starts with the first group's plans, sorted per plan. Its selection
            // stays off, so none of its rows takes focus and focus begins in the left list.
            subAdapter = new PlanSubAdapter(getPlansByGroup(groupedPlans.get(0).getProductGroup().getId(), true));
            subAdapter.setSelectionEnabled(false);
            subRecycler.setAdapter(subAdapter);
        }
    }

    /**
     * Sorts the given list in place with Collections.sort, which is stable, and returns that same
     * list. A null or empty list is returned unchanged. With byGroup true each element stands for
     * its whole product group. With byGroup false each plan is ranked on its own.
     */
    private List<Plan> sortPlans(List<Plan> plans, final boolean byGroup) {
        if (plans == null || plans.size() == 0) {
            return plans;
        }
        Collections.sort(plans, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparePlans((Plan) o1, (Plan) o2);
            }

            public int comparePlans(Plan plan1, Plan plan2) {
                // For each of the two group representatives, this gathers every plan of its group
                // from the full list. It notes whether any is valid and the newest createdTime
                // among the valid ones. The gathering is repeated on every comparison. It depends
                // on the representatives having a non-null product group, which the grouping in
                // onCreate guarantees.
                if (byGroup) {
                    List<Plan> list1 = getPlansByGroup(plan1.getProductGroup().getId(), false);
                    List<Plan> list2 = getPlansByGroup(plan2.getProductGroup().getId(), false);

                    boolean hasValid1, hasValid2;
                    long latest1, latest2;
                    hasValid1 = hasValid2 = false;
                    latest1 = latest2 = 0;
                    if (list1 != null && list1.size() > 0) {
                        for (Plan plan : list1) {
                            if (plan.isValid()) {
                                hasValid1 = true;
                                if (plan.getCreatedTime() > latest1) {
                                    latest1 = plan.getCreatedTime();
                                }
                            }
                        }
                    }
                    if (list2 != null && list2.size() > 0) {
                        for (Plan plan : list2) {
                            if (plan.isValid()) {
                                hasValid2 = true;
                                if (plan.getCreatedTime() > latest2) {
                                    latest2 = plan.getCreatedTime();
                                }
                            }
                        }
                    }

                    // A group with a valid plan comes before one without. Otherwise the newer
                    // latest valid createdTime comes first. For example, group A with valid plans
                    // created at 100 and 300 has a latest of 300, and group B with a valid plan at
                    // 200 has 200, so A sorts before B. Groups with no valid plans all have latest
                    // 0 and compare equal, so the stable sort keeps their parse order.
                    if (hasValid1 && !hasValid2) {
                        return -1;
                    } else if (!hasValid1 && hasValid2) {
                        return 1;
                    } else {
                        if (latest1 > latest2) {
                            return -1;
                        } else if (latest1 < latest2) {
                            return 1;
                        } else if (latest1 == latest2) {
                            return 0;
                        }
                    }
                } else {
                    // Per-plan order: valid plans before invalid ones, then newer createdTime
                    // first. Equal validity and equal time give 0, so such plans keep their
                    // relative order.
                    boolean valid1 = plan1.isValid();
                    boolean valid2 = plan2.isValid();
                    long time1 = plan1.getCreatedTime();
                    long time2 = plan2.getCreatedTime();
                    if (valid1 && !valid2) {
                        return -1;
                    } else if (!valid1 && valid2) {
                        return 1;
                    } else {
                        if (time1 > time2) {
                            return -1;
                        } else if (time1 < time2) {
                            return 1;
                        } else if (time1 == time2) {
                            return 0;
                        }
                    }
                }
                // The branches above return in every case. Because the last branch is an else-if,
                // this return is needed for the method to compile.
                return 0;
            }
        });
        return plans;
    }

    /**
     * Collects, in parse order, the plans whose product group id equals groupId, skipping plans
     * with no group. It returns null when the full list is null or empty, and an empty list when
     * nothing matches. With needSort it applies the per-plan order from sortPlans.
     */
    private List<Plan> getPlansByGroup(int groupId, boolean needSort) {
        if (plans != null && plans.size() > 0) {
            List<Plan> list = new ArrayList<>();
            for (Plan plan : plans) {
                if (plan.getProductGroup() != null && plan.getProductGroup().getId() == groupId) {
                    list.add(plan);
                }
            }
            if (needSort) {
                list = sortPlans(list, false);
            }
            return list;
        }
        return null;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Left list adapter. selectedPlan marks the group row drawn in the selected state.
     * selectionEnabled decides whether that row also takes focus, and whether focusing a row
     * reloads the right list. A rebind through notifyDataSetChanged is how focus is moved inside
     * this list.
     */
    public class PlanMainAdapter extends RecyclerView.Adapter<PlanMainAdapter.ViewHolder> {
        private List<Plan> plans;
        private boolean selectionEnabled;

        public void setSelectionEnabled(boolean selected) {
            selectionEnabled = selected;
        }

        public void setSelectedPlan(Plan plan) {
            selectedPlan = plan;
        }

        /**
         * Rows are matched to this plan by getId, not by reference.
         */
        private Plan selectedPlan;

        public PlanMainAdapter(List<Plan> plans) {
            this.plans = plans;
        }

        /**
         * Row numbers are zero-padded to three digits: position 0 shows as 001, and position 11 as
         * 012.
         */
        private DecimalFormat indexFormat = new DecimalFormat("000");

        public PlanMainAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_order_list_item, parent, false);
            PlanMainAdapter.ViewHolder holder = new PlanMainAdapter.ViewHolder(view);
            return holder;
        }

        public void bindPlan(final PlanMainAdapter.ViewHolder holder, final int position) {
            final Plan plan = plans.get(position);
            // The status is based on the latest expireTime among the group's valid plans. If no
            // plan is valid, latest stays 0, which is already past, so the row is labelled
            // expired. Remaining days use integer division by 86,400,000 ms. For example, 2.5 days
            // left is 216,000,000 ms, which shows as 2 days.
            List<Plan> plansByGroup = getPlansByGroup(plan.getProductGroup().getId(), false);
            if (plansByGroup != null && plansByGroup.size() > 0) {
                long latest = 0;
                for (Plan plan0 : plansByGroup) {
                    if (plan0.isValid()) {
                        if (plan0.getExpireTime() > latest) {
                            latest = plan0.getExpireTime();
                        }
                    }
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(latest);
                if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                    holder.nameText.setText(indexFormat.format(position + 1) + " " + plan.getProductGroup().getName() + "-已過期");
                } else {
                    holder.nameText.setText(indexFormat.format(position + 1) + " " + plan.getProductGroup().getName() + "-剩餘" + (calendar.getTimeInMillis() - System.currentTimeMillis()) / (1000 * 3600 * 24) + "天");
                }
            }

            // Up and down move selectedPlan to the neighbouring group and rebind all rows, so that
            // row requests focus. At the first or last row the key is still consumed, which keeps
            // focus inside the list. Left is consumed and does nothing.
            holder.nameText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (position == plans.size() - 1) {
                            return true;
                        }
                        mainAdapter.setSelectionEnabled(true);
                        mainAdapter.setSelectedPlan(plans.get(position + 1));
                        mainRecycler.scrollToPosition(position + 1);
                        mainAdapter.notifyDataSetChanged();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (position == 0) {
                            return true;
                        }
                        mainAdapter.setSelectionEnabled(true);
                        mainAdapter.setSelectedPlan(plans.get(position - 1));
                        mainRecycler.scrollToPosition(position - 1);
                        mainAdapter.notifyDataSetChanged();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Right moves focus into the first row of the right list. It does not
                        // reload that list, because the focus listener already loaded this group's
                        // plans when the row gained focus. Main selection is turned off, but this
                        // group stays selected, so its row keeps the selected background after
                        // losing focus.
                        subAdapter.setSelectionEnabled(true);
                        subAdapter.setSelectedPosition(0);
                        subAdapter.notifyDataSetChanged();
                        mainAdapter.setSelectionEnabled(false);
                        mainAdapter.setSelectedPlan(plans.get(position));
                        mainAdapter.notifyDataSetChanged();
                        return true;
                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        v.performClick();
                        return true;
                    }
                    // Key-up events for up and down are consumed too, so only the key-down
                    // handling above moves the selection.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            // A click reloads the right list with this group's sorted plans and moves focus to its
            // first row. Main selection is turned off so that later focus events on left rows do
            // not replace the right list.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Plan> plansByGroup = getPlansByGroup(plan.getProductGroup().getId(), true);
                    subAdapter.setPlans(plansByGroup);
                    subAdapter.setSelectionEnabled(true);
                    subAdapter.setSelectedPosition(0);
                    subAdapter.notifyDataSetChanged();
                    mainAdapter.setSelectionEnabled(false);
                    mainAdapter.setSelectedPlan(plans.get(position));
                    mainAdapter.notifyDataSetChanged();
                }
            });

            // While the left list is active, moving onto a row previews its group in the right
            // list without giving that list focus. While the right list is active,
            // selectionEnabled is false and these events are ignored, so rebinding the left rows
            // cannot swap out the plans being browsed.
            holder.nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && selectionEnabled) {
                        List<Plan> plansByGroup = getPlansByGroup(plan.getProductGroup().getId(), true);
                        subAdapter.setSelectionEnabled(false);
                        subAdapter.setPlans(plansByGroup);
                        subAdapter.notifyDataSetChanged();
                    }
                }
            });

            // The selected state is set or cleared on every bind, because recycled holders carry
            // the state of the plan they showed before.
            if (selectedPlan != null && selectedPlan.getId() == plan.getId()) {
                holder.nameText.setSelected(true);
            } else {
                holder.nameText.setSelected(false);
            }

            // Focus follows the selected group only while the left list is active. This is how the
            // rebinds above move focus between rows.
            if (selectionEnabled && selectedPlan != null && selectedPlan.getId() == plan.getId()) {
                holder.nameText.requestFocus();
            }
        }

        /**
         * Holds one group row and gives it state-dependent colours. Both the drawable and the
         * colour list pick the first entry that matches, so focused has to come before selected
         * and the empty state has to come last as the catch-all. A focused row gets the focused
         * drawable and the first text colour, a row that is only selected gets the grey drawable
         * and the same text colour, and any other row is transparent with the last colour.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;

            public ViewHolder(View view) {
                super(view);

                View itemView = view;
                AppUtils.setViewSize(itemView, 634, 100);

                nameText = itemView.findViewById(R.id.tv_name);

                AppUtils.setViewSize(nameText, 630, 100);
                AppUtils.setViewPadding(nameText, 20, 0, 0, 0);
                AppUtils.setViewTextSize(nameText, 36f);

                // An empty state array matches every state, which is why it is listed last.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_selected},
                        new int[]{},
                };

                StateListDrawable backgroundDrawable = new StateListDrawable();
                Drawable focused = DrawableUtils.createRoundedDrawable(0, 0, 0xff2b6ede);
                Drawable selected = DrawableUtils.createRoundedDrawable(0, 0, 0xff525355);
                Drawable nothing = new ColorDrawable(0x00000000);
                backgroundDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
                backgroundDrawable.addState(new int[]{}, nothing);

                int[] colors = new int[]{
                        0xfffecf15,
                        0xfffecf15,
                        0xffffffff
                };
                ColorStateList csl = new ColorStateList(states, colors);
                nameText.setTextColor(csl);
                nameText.setBackground(backgroundDrawable);
            }
        }

        @Override
        public PlanMainAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(PlanMainAdapter.ViewHolder viewHolder, int i) {
            bindPlan(viewHolder, i);
        }

        @Override
        public int getItemCount() {
            if (plans == null) {
                return 0;
            }
            return plans.size();
        }

        /**
         * The item id is just the position; stable ids are not turned on here.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Right list adapter for the plans of one group. selectedPosition -1 means no row is selected.
     * A row is selected and focused only when selectionEnabled is on and its position equals
     * selectedPosition. The plans can be replaced through setPlans by the left list's click and
     * focus listeners.
     */
    public class PlanSubAdapter extends RecyclerView.Adapter<PlanSubAdapter.ViewHolder> {
        private List<Plan> plans;
        private boolean selectionEnabled;
        private int selectedPosition = -1;
        private DecimalFormat indexFormat = new DecimalFormat("000");
        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        /**
         * The two colour lists share the same states and the same focused and selected colours.
         * They differ only in the default colour, so expired plans are drawn in a dimmer text
         * colour unless the row is focused or selected.
         */
        private ColorStateList validTextColor, expiredTextColor;

        public PlanSubAdapter(List<Plan> plans) {
            this.plans = plans;

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_selected},
                    new int[]{},
            };
            int[] colors = new int[]{
                    0xfffecf15,
                    0xfffecf15,
                    0xffffffff
            };
            validTextColor = new ColorStateList(states, colors);

            int[] expiredColors = new int[]{
                    0xfffecf15,
                    0xfffecf15,
                    0xff858687
            };
            expiredTextColor = new ColorStateList(states, expiredColors);
        }

        public void setPlans(List<Plan> plans) {
            this.plans = plans;
        }

        public void setSelectionEnabled(boolean selected) {
            selectionEnabled = selected;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public PlanSubAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_order_list_item, parent, false);
            PlanSubAdapter.ViewHolder holder = new PlanSubAdapter.ViewHolder(view);
            return holder;
        }

        public void bindPlan(final PlanSubAdapter.ViewHolder holder, final int position) {
            Plan plan = plans.get(position);
            boolean type1;
            int duration;
            // When the plan has no applied time or no expire time, its length in days comes from
            // the rule added to the scheduled apply time. The rule must split on ':' into at least
            // three integer parts, or the array access or Integer.valueOf throws. For example,
            // rule 0:1:0 applied on 15 January gives 15 February, which is 31 days. type1 records
            // whether the plan has actually been applied.
            if (plan.getExpireTime() <= 0 || plan.getAppliedTime() <= 0) {
                // rule format is "years:months:days"
                String rule = plan.getPlanSpec().getRule();
                String ruleArr[] = rule.split(":");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(plan.getScheduledApplyTime());
                calendar.add(Calendar.YEAR, Integer.valueOf(ruleArr[0]));
                calendar.add(Calendar.MONTH, Integer.valueOf(ruleArr[1]));
                calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(ruleArr[2]));
                long dayCount = (calendar.getTimeInMillis() - plan.getScheduledApplyTime()) / (1000 * 3600 * 24);
                duration = (int) dayCount;
                type1 = false;
            } else {
                // An applied plan's length is the expire time minus the applied time, truncated to
                // whole days.
                long dayCount = (plan.getExpireTime() - plan.getAppliedTime()) / (1000 * 3600 * 24);
                duration = (int) dayCount;
                type1 = true;
            }
            // The start date stays empty for plans that have not been applied, so the label shows
            // nothing after the start-date text.
            String startDate = "";
            if (plan.getAppliedTime() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(plan.getAppliedTime());
                startDate = dateFormat.format(calendar.getTimeInMillis());
            }
            // Plans with a prepaid card code show that code. All other plans show their creation
            // time and a system-operation label. In both layouts a valid applied plan gets the
            // activated suffix, a valid unapplied plan gets no suffix, and an invalid plan gets
            // the expired suffix and the dimmer colour list.
            if (plan.getPrepaidCard() != null && plan.getPrepaidCard().length() > 0) {
                if (plan.isValid()) {
                    if (type1) {
                        holder.nameText.setText(indexFormat.format(position + 1) + "   " + plan.getPrepaidCard() + " 啟用:" + startDate + "-儲值天數 " + duration + "天(已啟用)");
                    } else {
                        holder.nameText.setText(indexFormat.format(position + 1) + "   " + plan.getPrepaidCard() + " 啟用:" + startDate + "-儲值天數 " + duration + "天");
                    }
                    holder.nameText.setTextColor(validTextColor);
                } else {
                    holder.nameText.setText(indexFormat.format(position + 1) + "   " + plan.getPrepaidCard() + " 啟用:" + startDate + "-儲值天數 " + duration + "天(已過期)");
                    holder.nameText.setTextColor(expiredTextColor);
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(plan.getCreatedTime());
                if (plan.isValid()) {
                    if (type1) {
                        holder.nameText.setText(indexFormat.format(position + 1) + "   " + dateFormat.format(calendar.getTimeInMillis()) + " 系統作業 啟用:" + startDate + "-儲值天數 " + duration + "天(已啟用)");
                    } else {
                        holder.nameText.setText(indexFormat.format(position + 1) + "   " + dateFormat.format(calendar.getTimeInMillis()) + " 系統作業 啟用:" + startDate + "-儲值天數 " + duration + "天");
                    }
                    holder.nameText.setTextColor(validTextColor);
                } else {
                    holder.nameText.setText(indexFormat.format(position + 1) + "   " + dateFormat.format(calendar.getTimeInMillis()) + " 系統作業 啟用:" + startDate + "-儲值天數 " + duration + "天(已過期)");
                    holder.nameText.setTextColor(expiredTextColor);
                }
            }
            // Up and down move selectedPosition and rebind, so the neighbouring row requests
            // focus. At the ends the key is consumed so focus stays in the list. Right is not
            // consumed here, so the key passes on to the view's normal handling.
            holder.nameText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (position == plans.size() - 1) {
                            return true;
                        }
                        subAdapter.setSelectionEnabled(true);
                        subAdapter.setSelectedPosition(position + 1);
                        subRecycler.scrollToPosition(position + 1);
                        subAdapter.notifyDataSetChanged();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (position == 0) {
                            return true;
                        }
                        subAdapter.setSelectionEnabled(true);
                        subAdapter.setSelectedPosition(position - 1);
                        subRecycler.scrollToPosition(position - 1);
                        subAdapter.notifyDataSetChanged();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Left gives focus back to the left list. Rebinding the left rows makes
                        // the still-selected group row request focus. That row's focus listener
                        // reloads the same group here, and clearing selectedPosition leaves no
                        // right row selected.
                        mainAdapter.setSelectionEnabled(true);
                        mainAdapter.notifyDataSetChanged();
                        subAdapter.setSelectionEnabled(false);
                        subAdapter.setSelectedPosition(-1);
                        subAdapter.notifyDataSetChanged();
                        return true;
                    }
                    return false;
                }
            });

            // Clicking a row selects it and keeps the right list active, with focus on that row.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectionEnabled(true);
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });

            holder.nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            // Only the selected row of the active right list is marked selected and takes focus.
            // Every other row is cleared, because holders are recycled.
            if (selectionEnabled && selectedPosition == position) {
                holder.nameText.setSelected(true);
                holder.nameText.requestFocus();
            } else {
                holder.nameText.setSelected(false);
            }
        }

        /**
         * Holds one plan row. Only the background varies with state here. The text colour is set
         * in bindPlan, because it depends on whether the plan is valid.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;

            public ViewHolder(View view) {
                super(view);

                View itemView = view;
                AppUtils.setViewSize(itemView, 1063, 100);

                nameText = itemView.findViewById(R.id.tv_name);

                AppUtils.setViewSize(nameText, 1060, 100);
                AppUtils.setViewPadding(nameText, 40, 0, 0, 0);
                AppUtils.setViewTextSize(nameText, 32f);

                StateListDrawable backgroundDrawable = new StateListDrawable();
                Drawable focused = DrawableUtils.createRoundedDrawable(0, 0, 0xff2b6ede);
                Drawable selected = DrawableUtils.createRoundedDrawable(0, 0, 0xff525355);
                Drawable nothing = new ColorDrawable(0x00000000);
                backgroundDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
                backgroundDrawable.addState(new int[]{}, nothing);
                nameText.setBackground(backgroundDrawable);
            }
        }

        @Override
        public PlanSubAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(PlanSubAdapter.ViewHolder viewHolder, int i) {
            bindPlan(viewHolder, i);
        }

        @Override
        public int getItemCount() {
            if (plans == null) {
                return 0;
            }
            return plans.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Draws a thin line between rows in the colour set in the constructor. The line thickness and
     * insets are scaled by AppUtils.scaleX and scaleY.
     */
    public class CustomDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        private int orientation;

        public CustomDividerItemDecoration(Context context, int orientation) {
            divider = new ColorDrawable(0xff5d5d5d);
            setOrientation(orientation);
        }

        /**
         * Only the HORIZONTAL and VERTICAL constants are accepted. Any other value throws before
         * the field is changed.
         */
        public void setOrientation(int orientation) {
            if (orientation != DividerItemDecoration.HORIZONTAL && orientation != DividerItemDecoration.VERTICAL) {
                throw new IllegalArgumentException("invalid orientation");
            }
            this.orientation = orientation;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            if (orientation == DividerItemDecoration.VERTICAL) {
                drawVertical(c, parent);
            } else {
                drawHorizontal(c, parent);
            }
        }

        /**
         * Draws a line under each attached child, from the child's bottom plus its bottom margin.
         * The line spans the padded width, inset 20 units scaled by scaleX on each side, and is
         * one unit scaled by scaleY tall. With scaleY at 1.5 the cast gives a 1-pixel line; below
         * 1 it gives 0 and the line has no height.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < parent.getChildCount(); i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + (int) (1f * AppUtils.scaleY);
                divider.setBounds(left + (int) (20f * AppUtils.scaleX), top, right - (int) (20f * AppUtils.scaleX), bottom);
                divider.draw(c);
            }
        }

        /**
         * Draws a line to the right of each child, spanning the padded height. Its width comes
         * from the drawable's intrinsic height.
         */
        public void drawHorizontal(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            for (int i = 0; i < parent.getChildCount(); i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            // Space is reserved below each row so that the line drawn by drawVertical does not
            // overlap the next row.
            if (orientation == DividerItemDecoration.VERTICAL) {
                // The same height that drawVertical gives the line: a color drawable's intrinsic height is -1.
                outRect.set(0, 0, 0, (int) (1f * AppUtils.scaleY));
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }
    }
}
