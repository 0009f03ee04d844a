package com.teldevo.support.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.R;

import altenor.obfuscated.chat.TicketImageAdapter;
import altenor.obfuscated.dialog.LoadingDialogFragment;
import altenor.obfuscated.dialog.MessageDialogFragment;
import altenor.obfuscated.listener.SearchKeyListener;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.Analytics;
import altenor.obfuscated.ticket.CreateTicketTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends SupportActivity {
    public static void startTicketActivity(Activity activity) {
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private EditText problemInput;
    private EditText emailInput;
    private EditText nameInput;
    private TicketImageAdapter imageAdapter;
    private RecyclerView attachmentList;

    private String userName;
    private String userEmail;

    private void initViews() {
        problemInput = (EditText) findViewById(R.id.dk__ticket_problem_input);
        emailInput = (EditText) findViewById(R.id.dk__ticket_email_input);
        nameInput = (EditText) findViewById(R.id.dk__ticket_name_input);
        attachmentList = (RecyclerView) findViewById(R.id.dk__ticket_recycler_view);
        problemInput.setOnKeyListener(new SearchKeyListener(TicketActivity.this));
        emailInput.setOnKeyListener(new SearchKeyListener(TicketActivity.this));
        nameInput.setOnKeyListener(new SearchKeyListener(TicketActivity.this));
        problemInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
        imageAdapter = new TicketImageAdapter(TicketActivity.this);
        attachmentList.setAdapter(imageAdapter);
        attachmentList.setLayoutManager(new GridLayoutManager(TicketActivity.this, 3));
    }

    private void updateSubmitButton() {
        if (submitMenuItem == null || actionIcon == null) {
            return;
        }
        String problem = problemInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(problem) && !TextUtils.isEmpty(name)) {
            actionIcon.setImageResource(R.drawable.dk__btn_commit_enabled);
            submitMenuItem.getActionView().setEnabled(true);
        } else {
            actionIcon.setImageResource(R.drawable.dk__btn_commit_disabled);
            submitMenuItem.getActionView().setEnabled(false);
        }
    }

    @Override
    protected boolean shouldShowChatAction() {
        return false;
    }

    @Override
    protected boolean shouldShowSubmitAction() {
        return true;
    }

    /**
     * start submit the ticket
     */
    @Override
    protected void submitTicket() {
        new AsyncTask<String, Void, Boolean>() {
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(null);

            @Override
            protected void onPreExecute() {
                loadingDialog.show(getSupportFragmentManager(), TicketActivity.class.getSimpleName());
            }

            @Override
            protected Boolean doInBackground(String... params) {
                return submit(params);
            }

            protected Boolean submit(String... params) {
                try {
                    Analytics.getInstance().track(new JSONObject().put("name", "user.clicked.start_new_chat_after_form_completion"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String name, email;
                name = params[0].length() > 0 ? params[0] : userName;
                email = params[1].length() > 0 ? params[1] : userEmail;

                CreateTicketTask Ticket = new CreateTicketTask(getApplicationContext(), name, email, params[2], imageAdapter.getImageUris());
                try {
                    return Ticket.createTicket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onSubmitResult(success);
            }

            protected void onSubmitResult(Boolean success) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (success) {
                    ChatActivity.startChatActivity(TicketActivity.this);
                    TicketActivity.this.finish();
                } else {
                    if (!isFinishing()) {
                        MessageDialogFragment.newInstance(null).show(getSupportFragmentManager(), TicketActivity.class.getSimpleName());
                    }
                }
            }
        }.execute(nameInput.getText().toString().trim(), emailInput.getText().toString().trim(), problemInput.getText().toString().trim());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            imageAdapter.addImage(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_ticket);
        setTitle(R.string.dk__title_submit_ticket);
        setupToolbar();
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            int failMsg;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imageAdapter.pickImage();
            } else { // 没有获取到权限
                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.e("test", "===== 勾选了不再提示");
                    failMsg = R.string.dk__failed_to_open_album;  // 勾选了不再提示
                } else {
                    failMsg = R.string.dk__failed_to_open_album_first; // 还没勾选不再提示
                }
                Toast.makeText(this, failMsg, Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        String propertiesString = getIntent().getStringExtra("propertiesString");
        if (!TextUtils.isEmpty(propertiesString) && TextUtils.isEmpty(problemInput.getText().toString())) {
            String SubjectInfo = "【" + getResources().getString(R.string.PurchaseProblems) + "】" + "\n" + getResources().getString(R.string.I_am_having_problems_with_a_purchase) + "." + "\n" + propertiesString;
            problemInput.setText(SubjectInfo);
            submitEnabled = true;
        }
        AppCache settings = AppCache.getInstance();
        userName = settings.getString("name");
        if (TextUtils.isEmpty(nameInput.getText().toString()) && !TextUtils.isEmpty(userName)) {
            nameInput.setText(userName);
        }

        userEmail = settings.getString("email");
        if (TextUtils.isEmpty(emailInput.getText().toString()) && !TextUtils.isEmpty(userEmail)) {
            emailInput.setText(userEmail);
        }

        try {
            Analytics.getInstance().track(new JSONObject().put("name", "user.viewed.ticket_form"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateSubmitButton();
    }
}
