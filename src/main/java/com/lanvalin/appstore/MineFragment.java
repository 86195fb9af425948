/*
 * Builds the "mine" tab: a left-hand menu list picks which of four panels fills a content frame.
 * The panels are device info with authorization-code entry and management status, apps whose
 * server version is newer than the installed one, user-installed apps with an uninstall button,
 * and settings with version, filing number, cache, self-update and privacy policy. The chosen
 * index lives in selectedMenu and is shared by the menu click handler, selectMenu and
 * refreshCurrentContent. showContent needs contentFrame, which only onCreateView assigns. Network
 * results arrive on callbacks or a worker thread, and most of them check getActivity() before
 * posting UI work. Self-update progress comes back through broadcasts matched against the id
 * returned when the download started.
 */
package com.lanvalin.appstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的页面
 */
public class MineFragment extends Fragment {
    
    private RecyclerView menuRecyclerView;
    /**
     * Holds the single panel currently shown. It is null until onCreateView runs, which is why
     * selectMenu and refreshCurrentContent test it before drawing.
     */
    private ViewGroup contentFrame;
    /**
     * Created in onCreateView and null before that, so selectMenu checks it before moving the
     * highlight.
     */
    private MineMenuAdapter menuAdapter;
    
    /**
     * The list order fixes the panel indices that showContent switches on: 0 device info, 1
     * updates, 2 installed apps, 3 settings. The adapter receives this same list object.
     */
    private List<String> menuItems = new ArrayList<String>() {{
        add("设备信息");
        add("应用更新");
        add("安装列表");
        add("应用设置");
    }};
    
    /**
     * This lives in a field, so when the view is recreated, onCreateView restores the last chosen
     * panel.
     */
    private int selectedMenu = 0;
    
    public static MineFragment newInstance() {
        // No arguments are bundled, so a new instance always starts with selectedMenu at 0.
        return new MineFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        
        menuRecyclerView = view.findViewById(R.id.mineMenuRecyclerView);
        contentFrame = view.findViewById(R.id.contentFrame);
        
        // 设置菜单RecyclerView
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A tap does the same three steps as selectMenu: store the index, move the highlight, then
        // rebuild the content frame.
        menuAdapter = new MineMenuAdapter(menuItems, new MineMenuAdapter.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(String menuTitle, int position) {
                selectedMenu = position;
                menuAdapter.setSelectedPosition(position);
                showContent(position);
            }
        });
        menuRecyclerView.setAdapter(menuAdapter);
        
        // 默认选中第一项
        menuAdapter.setSelectedPosition(selectedMenu);
        // This runs after contentFrame and menuAdapter are assigned above, and showContent depends
        // on both.
        showContent(selectedMenu);
        
        return view;
    }

    /**
     * 选中指定菜单（0 设备信息 / 1 应用更新 / 2 安装列表 / 3 应用设置）
     */
    public void selectMenu(int position) {
        // An out-of-range index is ignored, so selectedMenu stays within 0..3. For example, 4 or
        // -1 changes nothing.
        if (position < 0 || position >= menuItems.size()) return;
        selectedMenu = position;
        // Before the view exists, only the field is updated. onCreateView later applies it to both
        // the highlight and the content.
        if (menuAdapter != null) menuAdapter.setSelectedPosition(position);
        // contentFrame is only set once onCreateView has run, so this skips drawing before that.
        if (contentFrame != null) showContent(position);
    }

    /**
     * 重新显示当前选中菜单的内容
     */
    public void refreshCurrentContent() {
        // Before the view is created there is nothing to redraw. The stored index is kept either
        // way.
        if (contentFrame == null) return;
        showContent(selectedMenu);
    }
    
    private void showContent(int position) {
        // Clearing first keeps exactly one panel in the frame. Each show method appends its own
        // freshly inflated view as its last step.
        contentFrame.removeAllViews();
        
        // Index 3, and any other value not matched below, falls through to the settings panel.
        switch (position) {
            case 0:
                showDeviceInfo();
                break;
            case 1:
                showAppUpdate();
                break;
            case 2:
                showInstalledApps();
                break;
            default:
                showSettings();
                break;
        }
    }
    
    private void showDeviceInfo() {
        // The frame is passed as parent only for layout parameters. The view is attached at the
        // end, after all wiring is done.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_info, contentFrame, false);
        
        TextView tvOsVersion = view.findViewById(R.id.tvOsVersion);
        TextView tvDeviceSn = view.findViewById(R.id.tvDeviceSn);
        TextView tvDeviceModel = view.findViewById(R.id.tvDeviceModel);
        TextView tvDeviceBrand = view.findViewById(R.id.tvDeviceBrand);
        TextView tvAppVersion = view.findViewById(R.id.tvAppVersion);
        TextView tvManageStatus = view.findViewById(R.id.tvManageStatus);
        TextView tvProviderName = view.findViewById(R.id.tvProviderName);
        
        // Both values are read once when the panel is built. The SN view is later refreshed by the
        // watcher and by the verification results.
        String osVersion = DeviceUtils.getOsVersionLabel();
        String deviceSn = ApiService.effectiveSn();
        
        // 授权码输入：已激活…仅显示，不可再改；未激活…可输入并立即校验
        EditText etAuthCode = view.findViewById(R.id.etAuthCode);
        // When the layout has no code field, the panel shows device data only and never starts a
        // verification.
        if (etAuthCode != null) {
            // The saved code is filled in before the watcher is attached below, so showing an
            // existing 8-character code does not start a verification.
            etAuthCode.setText(ApiService.getAuthCode());
            // A locked code is shown greyed out and cannot receive focus. No watcher is attached
            // in this branch, so it can never trigger a verification.
            if (ApiService.isAuthCodeLocked()) {
                // 已激活：仅回显，不可编辑
                etAuthCode.setEnabled(false);
                etAuthCode.setFocusable(false);
                etAuthCode.setTextColor(getResources().getColor(R.color.textHint));
            } else {
                etAuthCode.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit is stored at once, even a partial one. The SN view is then
                        // refreshed from ApiService.effectiveSn() read after the store.
                        String code = s == null ? "" : s.toString();
                        ApiService.setAuthCode(code);
                        tvDeviceSn.setText(ApiService.effectiveSn());
                        // 输满 8 位且尚未激活：立即校验；回调中先经 Activity 判空再碰 UI
                        String cleaned = code.replaceAll("[^A-Za-z0-9]", "");
                        // Only letters and digits count toward the length of 8. For example,
                        // "AB12-CD34" cleans to "AB12CD34", which is 8, so it triggers a check.
                        // The raw text, dash included, is what gets sent.
                        if (cleaned.length() == 8 && !ApiService.isAuthCodeLocked()) {
                            // The check uses getDeviceSn rather than effectiveSn. Any later edit
                            // that still leaves 8 cleaned characters sends another request.
                            ApiService.verifyAuthCode(ApiService.getDeviceSn(), code, result -> {
                                // The result can arrive after the fragment has left its activity.
                                // In that case it is dropped before any UI is touched.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(() -> {
                                    if ("ok".equals(result)) {
                                        // Once locked, later builds of this panel take the
                                        // read-only branch above, and the watcher is no longer
                                        // added.
                                        ApiService.lockAuthCode();
                                        // The field is disabled here as well, because the locked
                                        // branch above only applies when the panel is rebuilt.
                                        tvDeviceSn.setText(ApiService.effectiveSn());
                                        etAuthCode.setEnabled(false);
                                        etAuthCode.setFocusable(false);
                                        Toast.makeText(getActivity(), "授权码验证通过，已锁定；新的 SN 编号将在下次上报生效", Toast.LENGTH_LONG).show();
                                    } else if ("used".equals(result)) {
                                        // 码已被占用：清空并让用户重新输入
                                        ApiService.setAuthCode("");
                                        // Clearing the field fires afterTextChanged again. That
                                        // stores "" once more and refreshes the SN. The cleaned
                                        // length is 0, so no new verification starts.
                                        etAuthCode.setText("");
                                        tvDeviceSn.setText(ApiService.effectiveSn());
                                        Toast.makeText(getActivity(), "该授权码已被其它设备使用", Toast.LENGTH_LONG).show();
                                    } else if ("invalid".equals(result)) {
                                        ApiService.setAuthCode("");
                                        // This takes the same clearing path as the "used" case, so
                                        // the watcher runs again with an empty code.
                                        etAuthCode.setText("");
                                        tvDeviceSn.setText(ApiService.effectiveSn());
                                        Toast.makeText(getActivity(), "授权码无效或已作废，请核对后重新输入", Toast.LENGTH_LONG).show();
                                    } else {
                                        // 网络错误：不锁不清，保留所输以便重试
                                        Toast.makeText(getActivity(), "验证失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                                    }
                                });
                            });
                        }
                    }
                });
            }
        }
        
        tvOsVersion.setText(osVersion);
        // This overwrites the SN view with the value read when the panel was built. Because the
        // watcher is already attached, later edits replace it again.
        tvDeviceSn.setText(deviceSn);
        // A blank model or brand shows as "-" instead of an empty line.
        tvDeviceModel.setText(dashIfEmpty(DeviceUtils.getModel()));
        tvDeviceBrand.setText(dashIfEmpty(DeviceUtils.getBrand()));
        tvAppVersion.setText(AppUtils.getVersionName(getActivity()));

        // 管理状态 / 托管渠道（服务器上报回填；初始占位，拿到响应后覆盖）
        if (tvManageStatus != null) tvManageStatus.setText("查询中...");
        if (tvProviderName != null) tvProviderName.setText("-");
        refreshManageStatus(tvManageStatus, tvProviderName);
        
        // SN点击复制
        View deviceSnLayout = view.findViewById(R.id.deviceSnLayout);
        // This copies whatever the SN view shows at tap time, which may have been updated by code
        // entry after the panel was built.
        deviceSnLayout.setOnClickListener(v -> copyToClipboard("SN", tvDeviceSn.getText().toString(), "SN 已复制"));

        // 管理状态点击强制上报刷新
        View manageStatusLayout = view.findViewById(R.id.manageStatusLayout);
        if (manageStatusLayout != null) {
            // Each tap sends a new forced report. The status shows "刷新中..." until the callback
            // replaces it.
            manageStatusLayout.setOnClickListener(v -> {
                if (tvManageStatus != null) tvManageStatus.setText("刷新中...");
                refreshManageStatus(tvManageStatus, tvProviderName);
            });
        }
        
        contentFrame.addView(view);
    }

    /**
     * 上报设备并把返回的管理状态 / 托管渠道回填到 UI，回调回主线程更新文本。
     */
    private void refreshManageStatus(TextView tvManageStatus, TextView tvProviderName) {
        // Nothing is reported once the fragment has no activity. The application context, not the
        // activity, is passed to the report call.
        final Activity act = getActivity();
        if (act == null) return;
        final Context appCtx = act.getApplicationContext();
        // 强制上报，获取最新状态
        ApiService.reportDevice(appCtx, true, new ApiService.ApiCallback<DeviceReportResponse>() {
            @Override
            public void onSuccess(DeviceReportResponse response) {
                // getActivity() is checked again inside the callback, because the panel may have
                // been left while the request was running.
                final Activity a = getActivity();
                if (a == null) return;
                a.runOnUiThread(() -> {
                    // A response without data leaves the "查询中..." or "刷新中..." placeholder in
                    // place.
                    if (response.getData() == null) return;
                    DeviceReportResponse.Data d = response.getData();
                    if (tvManageStatus != null) tvManageStatus.setText(d.managementLabel());
                    if (tvProviderName != null) tvProviderName.setText(d.providerLabel());
                });
            }
            @Override
            public void onError(String error) {
                final Activity a = getActivity();
                if (a == null) return;
                a.runOnUiThread(() -> {
                    // On failure the provider line keeps its previous text, and only the status
                    // line reports the error.
                    if (tvManageStatus != null) tvManageStatus.setText("状态获取失败");
                });
            }
        });
    }

    private String dashIfEmpty(String s) {
        // The value is trimmed before it is returned. For example, " X " becomes "X", and "   " or
        // null becomes "-".
        return (s == null || s.trim().isEmpty()) ? "-" : s.trim();
    }
    
    private void copyToClipboard(String label, String text, String toastMsg) {
        try {
            // Any exception while reaching the clipboard falls to the catch block, which shows a
            // failure toast instead of crashing.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
                // The toast repeats the copied text. For example, label "SN 已复制" and text "ABC"
                // show "SN 已复制: ABC".
                Toast.makeText(getActivity(), toastMsg + ": " + text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "复制失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showAppUpdate() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_update, contentFrame, false);
        RecyclerView recyclerView = view.findViewById(R.id.updateAppsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The hint stays at its layout text until the request answers, then reports the count or
        // the error.
        final TextView hintView = view.findViewById(R.id.updateHint);
        
        // 从服务器获取应用列表
        ApiService.getAppList(1, null, null, new ApiService.ApiCallback<AppListResponse>() {
            @Override
            public void onSuccess(AppListResponse response) {
                List<App> apps = response.getData();
                // 使用final类型变量来存储在Runnable中使用的列表
                final List<App> appsNeedUpdate = new ArrayList<>();
                
                // 检查每个应用是否需要更新（优先包名匹配，降级名称匹配）；已离开页面则不再处理
                final Activity act = getActivity();
                // When the fragment has left its activity, the comparison is skipped and the panel
                // is not updated.
                if (act == null) return;
                PackageManager pm = act.getPackageManager();
                for (App app : apps) {
                    String pkgName = app.getPackageName();
                    String serverVersion = app.getVersion();
                    try {
                        PackageInfo packageInfo;
                        // With a package name, getPackageInfo throws NameNotFoundException for an
                        // app that is not installed. The catch below then skips that app.
                        if (pkgName != null && !pkgName.isEmpty()) {
                            packageInfo = pm.getPackageInfo(pkgName, 0);
                        } else {
                            // 包名为空：降级按名称匹配已安装应用
                            packageInfo = findInstalledAppByName(pm, app.getName());
                        }
                        
                        if (packageInfo != null) {
                            String installedVersion = packageInfo.versionName;
                            // An update is listed only when the server version is strictly newer
                            // than the installed one, as decided by isNewerVersion.
                            if (isNewerVersion(serverVersion, installedVersion)) {
                                // 需要更新（复制app，设置updateVersion）
                                App updateApp = new App();
                                updateApp.setId(app.getId());
                                updateApp.setName(app.getName());
                                updateApp.setIcon(app.getIcon());
                                updateApp.setPackageName(pkgName);
                                updateApp.setVersion(installedVersion + " → " + serverVersion);
                                updateApp.setUpdateVersion(serverVersion);
                                updateApp.setDownloadUrl(app.getDownloadUrl());
                                updateApp.setSize(app.getSize());
                                updateApp.setDownloads(app.getDownloads());
                                appsNeedUpdate.add(updateApp);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // 应用未安装，跳过
                    }
                }
                // An adapter is set only when something needs updating. With an empty result, the
                // list keeps no adapter and only the hint changes.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (appsNeedUpdate.isEmpty()) {
                                hintView.setText("暂无可用更新");
                            } else {
                                hintView.setText("有 " + appsNeedUpdate.size() + " 个应用可更新");
                                UpdateAppAdapter adapter = new UpdateAppAdapter(appsNeedUpdate, getActivity());
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    });
                }
            }
            
            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> hintView.setText("获取应用列表失败"));
                }
            }
        });
        
        contentFrame.addView(view);
    }

    /**
     * 包名为空时，按名称匹配已安装的应用
     */
    private PackageInfo findInstalledAppByName(PackageManager pm, String appName) {
        // A null or empty name matches nothing.
        if (appName == null || appName.isEmpty()) return null;
        // This scans every installed application, system apps included, and returns the first one
        // whose label exactly equals the name.
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo appInfo : installedApps) {
            String label = pm.getApplicationLabel(appInfo).toString();
            if (label.equals(appName)) {
                try {
                    return pm.getPackageInfo(appInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package vanishes between listing and lookup, the scan moves on to the
                    // next candidate.
                    continue;
                }
            }
        }
        return null;
    }
    
    private void showInstalledApps() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_installed_apps, contentFrame, false);
        RecyclerView recyclerView = view.findViewById(R.id.installedAppsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is built synchronously while the panel is created, so the count and the rows
        // reflect the same snapshot.
        List<App> installedApps = getInstalledApps();
        InstalledAppAdapter adapter = new InstalledAppAdapter(installedApps, getActivity());
        recyclerView.setAdapter(adapter);
        
        TextView installCount = view.findViewById(R.id.installCount);
        // The count covers only the non-system apps that getInstalledApps keeps.
        installCount.setText(String.valueOf(installedApps.size()));
        
        contentFrame.addView(view);
    }
    
    private void showSettings() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, contentFrame, false);
        
        TextView tvVersion = view.findViewById(R.id.tvVersion);
        tvVersion.setText(AppUtils.getVersionName(getActivity()));

        // 备案：先显示缓存的 ICP 备案号，再异步刷新
        final TextView tvBeian = view.findViewById(R.id.tvBeianValue);
        if (tvBeian != null) {
            // The cached number is shown at once, so the line is not empty while the announcement
            // request is running.
            String cached = ApiService.getPlatformIcp();
            // A blank cached value is shown as "未配置". The same rule is applied to the fresh value
            // below.
            tvBeian.setText(cached.trim().isEmpty() ? "未配置" : cached.trim());
        }
        // 异步拉公告，取回备案号
        ApiService.getAnnouncementList(new ApiService.ApiCallback<NoticeListResponse>() {
            @Override
            public void onSuccess(NoticeListResponse notices) {
                // Switching menus calls removeAllViews, which detaches this view. The
                // isAttachedToWindow test makes a late result skip a panel that is no longer
                // shown.
                if (getActivity() == null || tvBeian == null || !tvBeian.isAttachedToWindow()) return;
                getActivity().runOnUiThread(() -> {
                    String icp = notices.getBeian();
                    // The fresh value follows the same blank-to-"未配置" rule as the cached one.
                    tvBeian.setText(icp.trim().isEmpty() ? "未配置" : icp.trim());
                });
            }
            @Override
            public void onError(String error) {
                // 拉取失败保持当前显示
            }
        });
        
        // 缓存大小 & 清除缓存
        TextView tvCacheSize = view.findViewById(R.id.tvCacheSize);
        // The size is computed on the UI thread while the panel is built, by walking the three
        // directories that getCacheSize sums.
        tvCacheSize.setText(getCacheSize());
        View clearCacheLayout = view.findViewById(R.id.clearCacheLayout);
        // The size is recomputed after clearing, so the line shows what remains, for example
        // shared_prefs inside the files directory.
        clearCacheLayout.setOnClickListener(v -> {
            clearCache();
            tvCacheSize.setText(getCacheSize());
            Toast.makeText(getActivity(), "缓存已清除", Toast.LENGTH_SHORT).show();
        });
        
        // 自检更新
        View checkUpdateLayout = view.findViewById(R.id.checkUpdateLayout);
        TextView tvUpdateStatus = view.findViewById(R.id.tvUpdateStatus);
        // Each tap starts a new check. The status text is set before the request so the user sees
        // it is running.
        checkUpdateLayout.setOnClickListener(v -> {
            // 先显示"检查中"，再发起请求
            tvUpdateStatus.setText("检查中...");
            checkSelfUpdate(tvUpdateStatus);
        });

        // 隐私政策：拉取 privacy_policy.php 的 data.content 弹窗显示
        View privacyPolicyLayout = view.findViewById(R.id.privacyPolicyLayout);
        if (privacyPolicyLayout != null) {
            privacyPolicyLayout.setOnClickListener(v -> showPrivacyPolicy());
        }
        
        contentFrame.addView(view);
    }

    /**
     * 拉后台隐私政策（privacy_policy.php）并弹窗显示 content 原文；失败时 Toast 提示。
     */
    private void showPrivacyPolicy() {
        // The activity is captured once, so the worker thread can post its result back to it.
        final Activity act = getActivity();
        if (act == null) return;
        Toast.makeText(act, "正在获取隐私政策…", Toast.LENGTH_SHORT).show();
        // The request runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(() -> {
            String content = null;
            String errMsg = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ApiService.buildUrl("privacy_policy.php"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The connection waits at most 10 seconds to connect and 15 seconds for each read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                int code = conn.getResponseCode();
                // Non-2xx responses still have their body read and parsed. A non-JSON error body
                // throws, and the failure lands in the catch below.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                }
                String body = sb.toString();
                if (body.isEmpty()) {
                    // An empty body yields a message with the status code, for example "获取失败（HTTP
                    // 404）".
                    errMsg = "获取失败（HTTP " + code + "）";
                } else {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object or content field becomes "", which the blank check
                    // below turns into the "not configured" message.
                    content = data == null ? "" : data.optString("content", "");
                    if (content == null || content.trim().isEmpty()) {
                        errMsg = "后台尚未配置隐私政策";
                        content = null;
                    }
                }
            } catch (Throwable t) {
                // Throwable also covers JSON parse errors and timeouts. The message of the
                // throwable is appended to the user-facing text.
                errMsg = "获取失败：" + t.getMessage();
            } finally {
                // 出错时也断开连接，连带关闭读取流
                if (conn != null) conn.disconnect();
            }
            // Copies into final locals so the UI lambda can capture them.
            final String finalContent = content;
            final String finalErr = errMsg;
            act.runOnUiThread(() -> {
                // The check runs again on the UI thread, because the fragment may have detached
                // while the request was running.
                if (getActivity() == null) return;
                // content is non-null only when it is non-blank, so a dialog never opens empty.
                if (finalContent != null) {
                    showTextDialog("隐私政策", finalContent);
                } else {
                    Toast.makeText(getActivity(), finalErr == null ? "获取失败" : finalErr, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void showTextDialog(String title, String message) {
        // The text sits in a ScrollView so a long policy can scroll inside the dialog.
        ScrollView scroll = new ScrollView(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(message);
        tv.setTextSize(14);
        // This adds 6 px to each line and then scales the spacing by 1.15.
        tv.setLineSpacing(6f, 1.15f);
        // 16 dp is converted to pixels. For example, at density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        scroll.addView(tv);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("我知道了", null)
                .show();
    }
    
    /**
     * This sums three locations: internal cache, the internal files directory, and the external
     * downloads directory. A null or missing directory adds nothing.
     */
    private String getCacheSize() {
        long size = 0;
        // 统计 cache、files 与外部下载目录的大小
        File internalCache = getActivity().getCacheDir();
        if (internalCache != null && internalCache.exists()) {
            size += getDirSize(internalCache);
        }
        File internalFiles = getActivity().getFilesDir();
        if (internalFiles != null && internalFiles.exists()) {
            size += getDirSize(internalFiles);
        }
        // getExternalFilesDir can return null when external storage is unavailable, which the null
        // check above covers.
        File externalCache = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalCache != null && externalCache.exists()) {
            size += getDirSize(externalCache);
        }
        return formatFileSize(size);
    }
    
    private long getDirSize(File dir) {
        long size = 0;
        // listFiles returns null for a directory it cannot read, so that directory counts as 0
        // bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are summed recursively, so nested files count toward the
                    // total.
                    size += getDirSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }
    
    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB". Each unit switches at
     * 1024 of the one below.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
    }
    
    private void clearCache() {
        // 清除内部缓存
        deleteDir(getActivity().getCacheDir());
        // 清除内部文件目录中的文件
        File internalFiles = getActivity().getFilesDir();
        // The cache directory and the downloads directory are deleted wholesale. The files
        // directory only has its children removed, and it keeps the entry named shared_prefs.
        File[] files = internalFiles.listFiles();
        if (files != null) {
            for (File file : files) {
                // 跳过 shared_prefs
                if (file.getName().equals("shared_prefs")) continue;
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        // 清除下载缓存
        deleteDir(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
    }
    
    /**
     * Removal is depth-first, children before parent, because File.delete fails on a directory
     * that still has entries. Failed deletes are not reported.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteDir(f);
                    } else {
                        f.delete();
                    }
                }
            }
            // The directory itself is removed too, not just its contents.
            dir.delete();
        }
    }
    
    /**
     * 检查安装器自身是否有新版本
     */
    private void checkSelfUpdate(TextView tvUpdateStatus) {
        if (getActivity() == null) return;
        // Without a network, no request is made. Both the status line and a toast report it.
        if (!ApiService.isNetworkAvailable(getActivity())) {
            // 网络不可用：更新状态文字并 Toast 提示
            tvUpdateStatus.setText("网络不可用");
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // 当前安装的版本名，用于"已是最新版本"提示
        final String actualVersion = AppUtils.getVersionName(getActivity());

        ApiService.checkSelfUpdate(getActivity(), new ApiService.ApiCallback<SelfUpdateInfo>() {
            @Override
            public void onSuccess(SelfUpdateInfo result) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is checked again after the hop to the UI thread, since the
                        // fragment may have detached in between.
                        if (getActivity() == null) return;
                        SelfUpdateInfo.Data data = result.getData();
                        // 只有"有更新"且下发了下载链接才弹窗
                        if (data != null && data.hasUpdate() && !data.getUrl().isEmpty()) {
                            tvUpdateStatus.setText("有新版本 " + data.getVersionName());
                            tvUpdateStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                            showSelfUpdateDialog(data.getVersionName(), data.getChangelog(), data.isForce(), data.getUrl(), tvUpdateStatus);
                        } else {
                            // 无更新：显示最新版本
                            tvUpdateStatus.setText("已是最新版本");
                            tvUpdateStatus.setTextColor(getResources().getColor(R.color.textHint));
                            Toast.makeText(getActivity(), "已是最新版本 " + actualVersion, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        tvUpdateStatus.setText("检查失败");
                    }
                });
            }
        });
    }

    /**
     * 弹「发现新版本」窗：新版本号 + 更新内容(changelog)。
     * 强制更新时不可取消（back 不关、无"稍后"按钮）。
     */
    private void showSelfUpdateDialog(final String newVersion, final String changelog,
                                      final boolean force, final String url, final TextView tvUpdateStatus) {
        if (getActivity() == null) return;
        // 没有可用下载地址就不弹窗
        if (url == null || url.isEmpty()) {
            Toast.makeText(getActivity(), "发现新版本 " + newVersion + "，但下载地址为空，请联系管理员", Toast.LENGTH_LONG).show();
            return;
        }
        // For example, version 2.0 with changelog "fixes" gives "版本：2.0", a blank line, "更新内容："
        // and then "fixes". A forced update also gets the closing note.
        StringBuilder msg = new StringBuilder();
        msg.append("版本：").append(newVersion).append("\n");
        if (changelog != null && !changelog.trim().isEmpty()) {
            msg.append("\n更新内容：\n").append(changelog.trim());
        }
        if (force) {
            msg.append("\n\n（本次为强制更新，需更新后才能继续使用）");
        }
        // setCancelable(!force) means a forced update ignores back presses and outside taps.
        // Pressing "立即更新" still closes the dialog, as button taps do.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity())
            .setTitle("发现新版本")
            .setMessage(msg.toString())
            .setCancelable(!force);
        builder.setPositiveButton("立即更新", (d, w) -> {
            startSelfDownload(url, newVersion, tvUpdateStatus);
        });
        // 强制更新时不提供"稍后"按钮
        if (!force) {
            builder.setNegativeButton("稍后", (d, w) -> d.dismiss());
        }
        builder.show();
    }

    /**
     * 启动自更新下载，并注册 BroadcastReceiver 监听本次任务的进度与结果。
     */
    private void startSelfDownload(final String downloadUrl, final String newVersion, final TextView tvStatus) {
        // The activity is captured as the context for both starting the download and registering
        // the receiver.
        final Context ctx = getActivity();
        if (ctx == null) return;
        // A null id means the download did not start. Then no receiver is registered and no
        // progress text is shown.
        final String appId = DownloadHelper.startSelfUpdateDownload(ctx, downloadUrl, newVersion);
        if (appId == null) {
            Toast.makeText(ctx, "下载启动失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (tvStatus != null) {
            // The status shows a starting percentage until the first progress broadcast replaces
            // it.
            tvStatus.setText("下载中 1%");
            tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // All three actions carry the id under "completed_app_id". Broadcasts for other
                // downloads, or with no id, are ignored.
                String targetId = intent.getStringExtra("completed_app_id");
                if (targetId == null || !targetId.equals(appId)) return;

                // Progress updates only change the text, and the receiver stays registered for the
                // next broadcast.
                if ("com.example.appstore.DOWNLOAD_PROGRESS".equals(action)) {
                    int progress = intent.getIntExtra("progress", 0);
                    if (tvStatus != null) tvStatus.setText("下载中 " + progress + "%");
                    return;
                }
                // 完成 / 失败 → 解注册
                try { ctx.unregisterReceiver(this); } catch (Throwable ignore) {}
                if ("com.example.appstore.DOWNLOAD_COMPLETE".equals(action)) {
                    if (tvStatus != null) tvStatus.setText("下载完成，正在安装…");
                    String filename = intent.getStringExtra("completed_filename");
                    // Installation is started only when the broadcast names a file and the
                    // fragment still has an activity.
                    if (filename != null && getActivity() != null) {
                        DownloadHelper.installByFileName(getActivity(), filename);
                    }
                } else {
                    // The only action left in the filter is the failure action. Its optional error
                    // text is appended after a colon.
                    String errMsg = intent.getStringExtra("error_message");
                    if (tvStatus != null) tvStatus.setText("下载失败");
                    Toast.makeText(getActivity(), "下载失败" + (errMsg != null ? "：" + errMsg : ""), Toast.LENGTH_LONG).show();
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.appstore.DOWNLOAD_PROGRESS");
            filter.addAction("com.example.appstore.DOWNLOAD_COMPLETE");
            filter.addAction("com.example.appstore.DOWNLOAD_FAILED");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app. The
            // receiver is registered on the activity context taken at the top of this method.
            ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            // 注册失败时提示用户
            Toast.makeText(ctx, "无法监听下载进度", Toast.LENGTH_SHORT).show();
        }
    }
    
    private List<App> getInstalledApps() {
        List<App> installedApps = new ArrayList<>();
        PackageManager packageManager = getActivity().getPackageManager();
        // Flag 0 asks for the basic application info only.
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
        
        for (ApplicationInfo appInfo : applications) {
            // 排除系统应用
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                App app = new App();
                app.setName(packageManager.getApplicationLabel(appInfo).toString());
                app.setPackageName(appInfo.packageName);
                
                // 获取版本信息
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
                    app.setVersion(packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package disappears between the listing and this lookup, its version
                    // shows as "1.0.0".
                    app.setVersion("1.0.0");
                }
                
                installedApps.add(app);
            }
        }
        
        return installedApps;
    }
    
    /**
     * Returns true only when version1 is strictly newer than version2. For example, "1.10" against
     * "1.9" compares 1=1 and then 10>9, so it is true.
     */
    private boolean isNewerVersion(String version1, String version2) {
        if (version1 == null || version2 == null) return false;
        
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");
        
        int length = Math.min(v1.length, v2.length);
        for (int i = 0; i < length; i++) {
            try {
                // Non-digits are stripped first, so "2-beta" counts as 2. A segment with no digits
                // becomes "", parseInt throws, and that segment is skipped as if equal.
                int num1 = Integer.parseInt(v1[i].replaceAll("[^0-9]", ""));
                int num2 = Integer.parseInt(v2[i].replaceAll("[^0-9]", ""));
                if (num1 > num2) return true;
                if (num1 < num2) return false;
            } catch (NumberFormatException e) {
                // 忽略解析错误
            }
        }
        
        // When all shared segments are equal, the longer version wins only with a non-zero extra
        // segment: "1.0.1" is newer than "1.0", but "1.0.0" and "1.0" are equal.
        for (int i = length; i < v1.length; i++) {
            // Only extra segments in version1 are examined. "1.0" against "1.0.1" is false, since
            // a longer version2 never makes version1 newer.
            if (!v1[i].replaceAll("[^0-9]", "").matches("0*")) return true;
        }
        return false;
    }
    
    // 菜单适配器
    public static class MineMenuAdapter extends RecyclerView.Adapter<MineMenuAdapter.MenuViewHolder> {
        
        /**
         * This is the same list object as the fragment's menuItems.
         */
        private List<String> items;
        private OnMenuItemClickListener listener;
        /**
         * Only one row is highlighted at a time. The fragment sets this through
         * setSelectedPosition.
         */
        private int selectedPosition = 0;
        
        public interface OnMenuItemClickListener {
            void onMenuItemClick(String menuTitle, int position);
        }
        
        public MineMenuAdapter(List<String> items, OnMenuItemClickListener listener) {
            this.items = items;
            this.listener = listener;
        }
        
        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mine_menu, parent, false);
            return new MenuViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            String menuTitle = items.get(position);
            holder.tvName.setText(menuTitle);
            
            // The selected row gets the selected background with white text. Every other row gets
            // the normal colors.
            holder.itemView.setBackgroundColor(position == selectedPosition ? 
                holder.itemView.getContext().getResources().getColor(R.color.categorySelected) : 
                holder.itemView.getContext().getResources().getColor(R.color.categoryNormal));
            holder.tvName.setTextColor(position == selectedPosition ? 
                holder.itemView.getContext().getResources().getColor(R.color.white) : 
                holder.itemView.getContext().getResources().getColor(R.color.textPrimary));
            
            // The position is captured at bind time. The click reports it back, and the fragment
            // then moves the highlight.
            holder.itemView.setOnClickListener(v -> {
                listener.onMenuItemClick(menuTitle, position);
            });
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            // Every row is rebound, so the previous highlight is cleared along with the new one
            // being drawn.
            notifyDataSetChanged();
        }
        
        public static class MenuViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            
            public MenuViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvMenuItemName);
            }
        }
    }
    
    // 已安装应用适配器
    public static class InstalledAppAdapter extends RecyclerView.Adapter<InstalledAppAdapter.InstalledAppViewHolder> {
        
        private List<App> apps;
        private Context context;
        
        /**
         * The fragment passes its activity here, which the uninstall button relies on.
         */
        public InstalledAppAdapter(List<App> apps, Context context) {
            this.apps = apps;
            this.context = context;
        }
        
        @Override
        public InstalledAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_installed_app, parent, false);
            return new InstalledAppViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(InstalledAppViewHolder holder, int position) {
            App app = apps.get(position);
            
            holder.tvName.setText(app.getName());
            holder.tvVersion.setText(app.getVersion());
            holder.tvPackage.setText(app.getPackageName());
            
            holder.btnUninstall.setOnClickListener(v -> {
                // 卸载应用
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                // The "package:" URI names which app the system uninstall screen should remove.
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                // The uninstall request is sent with code 1001 only when the context is an
                // Activity. Any other context ignores the tap.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 1001);
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return apps.size();
        }
        
        public static class InstalledAppViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvVersion;
            TextView tvPackage;
            Button btnUninstall;
            
            public InstalledAppViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvInstalledAppName);
                tvVersion = itemView.findViewById(R.id.tvInstalledAppVersion);
                tvPackage = itemView.findViewById(R.id.tvInstalledAppPackage);
                btnUninstall = itemView.findViewById(R.id.btnUninstall);
            }
        }
    }
    
    // 更新应用适配器
    public static class UpdateAppAdapter extends RecyclerView.Adapter<UpdateAppAdapter.UpdateAppViewHolder> {
        
        private List<App> apps;
        private Context context;
        
        public UpdateAppAdapter(List<App> apps, Context context) {
            this.apps = apps;
            this.context = context;
        }
        
        @Override
        public UpdateAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app_update, parent, false);
            return new UpdateAppViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(UpdateAppViewHolder holder, int position) {
            App app = apps.get(position);
            
            holder.tvName.setText(app.getName());
            
            // 显示版本信息（app.getVersion()为"当前版本 → 新版本"格式）
            String version = app.getVersion();
            // The text is split into the installed version on the left of the arrow and the server
            // version on the right. For example, "1.2 → 1.3" shows current 1.2 and new 1.3.
            if (version != null && version.contains(" → ")) {
                String[] parts = version.split(" → ");
                holder.tvCurrentVersion.setText("当前版本: " + parts[0]);
                holder.tvNewVersion.setText("新版本: " + parts[1]);
            }
            
            holder.btnUpdate.setOnClickListener(v -> {
                String updateVer = version;
                String updateVersion = app.getUpdateVersion();
                // The bare updateVersion is preferred. Failing that, the right-hand side of the
                // arrow text is used as the version to download.
                if (updateVersion != null && !updateVersion.isEmpty()) {
                    updateVer = updateVersion;
                } else if (updateVer != null && updateVer.contains(" → ")) {
                    updateVer = updateVer.split(" → ")[1];
                }
                String appId = DownloadHelper.startDownload(context, app, updateVer);
                // A null id means nothing started, and then no toast is shown.
                if (appId != null) {
                    Toast.makeText(context, "开始下载更新...", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return apps.size();
        }
        
        public static class UpdateAppViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvCurrentVersion;
            TextView tvNewVersion;
            Button btnUpdate;
            
            public UpdateAppViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvUpdateAppName);
                tvCurrentVersion = itemView.findViewById(R.id.tvCurrentVersion);
                tvNewVersion = itemView.findViewById(R.id.tvNewVersion);
                btnUpdate = itemView.findViewById(R.id.btnUpdate);
            }
        }
    }
}
