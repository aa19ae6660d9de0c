/*
 * Shows and edits the signed-in user's profile: name, email, description, picture and three
 * choices (designation, department, block) drawn from a cached set of form options. onCreate
 * either demands that all data is cached or, when a "redirect" extra is present, fetches the form
 * options first. Either path then runs init(), which binds the views and calls getParamOptions()
 * to fill the three lists and spinners from the cache. That in turn calls getProfile() to fill the
 * fields and select the saved choices. onUpdate validates and posts the edited profile, and a slow
 * network or a failed request queues it locally through handleFormFailure.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.helper.VerhoeffAlgorithm;
import com.lorvinia.android.model.Designation;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.SearchParam;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.loopj.android.http.RequestParams;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends MyActivity {

    MaterialEditText firstNameEditText;
    MaterialEditText lastNameEditText;
    MaterialEditText emailEditText;
    MaterialEditText descEditText;
    SearchableSpinner departmentSpinner;
    MaterialSpinner designationSpinner;
    MaterialSpinner blockSpinner;
    ImageView profileImageView;
    /**
     * The three selected fields mirror the spinners: getParamOptions sets each to the first item,
     * getProfile moves it to the saved id, and the listeners follow the user's picks; onUpdate
     * refuses to send while any is still null.
     */
    SearchParam selectedDepartment;
    Designation selectedDesignation;
    SearchParam selectedBlock;
    /**
     * Each list is built in the same order as the strings given to its spinner, so a spinner
     * position indexes straight into the list.
     */
    ArrayList<SearchParam> departmentList = new ArrayList<>();
    ArrayList<SearchParam> lsaList = new ArrayList<>();
    ArrayList<SearchParam> blockList = new ArrayList<>();
    ArrayList<Designation> designationList = new ArrayList<>();
    /**
     * Set only when a picked image has been resized in onActivityResult; otherwise it stays null
     * when onUpdate sends it as profile_pic.
     */
    File selectedImageFile;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_profile;
    }

    @Override
    protected String getToolbarTitle() {
        return "Profile";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "redirect" extra the screen relies on data cached earlier and goes to
        // ErrorActivity with type "caching" when it is missing; finish() and return stop init()
        // from running on an incomplete cache.
        if (getIntent().getStringExtra("redirect") == null) {
            boolean cached = isAllDataCached();
            if (!cached) {
                Intent errorIntent = new Intent(myContext, ErrorActivity.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                errorIntent.putExtra("type", "caching");
                startActivity(errorIntent);
                finish();
                return;
            } else {
                init();
            }
        } else {
            getCacheFormOptions();
        }
    }

    private void getCacheFormOptions() {
        String formOptions = Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams");
        // A cached string of two characters or fewer, such as "{}", counts as nothing cached, so
        // the options are requested and init() runs only once the response arrives. init() then
        // reads the cache under the same key as the tag passed here.
        if (formOptions.length() <= 2) {
            RESTClient.get(myContext, "getAllSearchParametersAdvance/v2/searchparams", null, new MyJsonHttpResponseHandler(myContext, null, "getAllSearchParametersAdvance/v2/searchparams") {
                @Override
                protected void action(JSONObject resp) {
                    init();
                }
            });
        } else {
            init();
        }
    }


    /**
     * Must run before any form use, because onUpdate checks firstNameEditText for null to tell
     * whether this has happened yet.
     */
    private void init() {

        firstNameEditText = findViewById(R.id.profile_firstname);
        lastNameEditText = findViewById(R.id.profile_lastname);
        emailEditText = findViewById(R.id.profile_email);
        descEditText = findViewById(R.id.profile_description);
        designationSpinner = findViewById(R.id.profile_designation);
        designationSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // MaterialSpinner reports the position among the strings set in getParamOptions,
                // which matches designationList's order.
                selectedDesignation = designationList.get(position);
            }
        });
        departmentSpinner = findViewById(R.id.profile_department);
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedDepartment = departmentList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        blockSpinner = findViewById(R.id.profile_block_panchayat);
        blockSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                selectedBlock = blockList.get(position);
            }
        });
        profileImageView = findViewById(R.id.profile_image);

        getParamOptions();
    }

    private void getParamOptions() {
        String paramsCache = Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams");
        JSONObject cache = null;
        try {
            cache = new JSONObject(paramsCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unparsable cache leaves all lists empty and also skips getProfile(), so the form stays
        // blank.
        if (cache == null) return;

        //Departments
        JSONArray departments = cache.optJSONArray("departments");
        if (departments != null) {
            for (int i = 0; i < departments.length(); i++) {
                JSONObject object = departments.optJSONObject(i);
                SearchParam p = new SearchParam(object.optString("departments_ID"), object.optString("departments_title"));
                // Only department entries keep their raw JSON, which onUpdate's success handler
                // reads for "departments_scheme".
                p.setJsonObject(object.toString());
                departmentList.add(p);
            }
            List<String> stringList = new ArrayList<>();
            for (SearchParam department : departmentList) {
                stringList.add(department.getName());
            }
            //Setup Spinner
            if (departmentList.size() > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(myContext, android.R.layout.simple_list_item_1, stringList);
                departmentSpinner.setAdapter(adapter);
                selectedDepartment = departmentList.get(0);
            }
        }

        //blocks
        JSONArray categoryArray = cache.optJSONArray("category");
        List<String> categoryStringList = new ArrayList<>();
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject object = categoryArray.optJSONObject(i);
                // Blocks come from the "category" array, using cat_ID as the id and cat_name as
                // the shown text.
                blockList.add(new SearchParam(object.optString("cat_ID"), object.optString("cat_name")));
                categoryStringList.add(object.optString("cat_name"));
            }
        }
        if (blockList.size() > 0) {
            blockSpinner.setItems(categoryStringList);
            selectedBlock = blockList.get(0);
        }

        //Designations
        JSONArray designations = cache.optJSONArray("designations");
        if (designations != null) {
            List<String> designationStringList = new ArrayList<>();
            for (int i = 0; i < designations.length(); i++) {
                JSONObject object = designations.optJSONObject(i);
                String id = object.optString("term_id");
                String name = object.optString("name");
                designationList.add(new Designation(id, name));
                designationStringList.add(name);
            }
            if (designationList.size() > 0) {
                designationSpinner.setItems(designationStringList);
                selectedDesignation = designationList.get(0);
            }
        }

        // Runs after the lists are filled so the profile's saved ids can be matched against them.
        getProfile();
    }

    private void getProfile() {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));

        // The tag is the path plus the encoded parameters, so it differs for each mobile number.
        String tag = "userProfileViewUpdate/v2/user?" + params.toString();
        RESTClient.post(ProfileActivity.this, "userProfileViewUpdate/v2/user", params, new MyJsonHttpResponseHandler(ProfileActivity.this, getProgressDialog(), tag) {
            @Override
            protected void action(JSONObject resp) {
                Utils.logger(resp.toString());
                JSONObject userMetaData = resp.optJSONObject("user_meta_data");
                JSONObject basicUserData = resp.optJSONObject("basic_user_data");
                if (userMetaData != null) {
                    String firstName = userMetaData.optString("first_name");
                    String lastName = userMetaData.optString("last_name");
                    JSONObject basicData = basicUserData != null ? basicUserData.optJSONObject("data") : null;
                    String email = basicData != null ? basicData.optString("user_email") : "";
                    String description = userMetaData.optString("description");
                    // optString never returns null, so these checks always pass; a missing key
                    // fills the field with an empty string. The email is empty when
                    // basic_user_data or its "data" object is absent.
                    if (firstName != null) firstNameEditText.setText(firstName);
                    if (lastName != null) lastNameEditText.setText(lastName);
                    if (email != null) emailEditText.setText(email);
                    if (description != null) descEditText.setText(description);
                    // The name is stored only when both parts are non-empty, so a half-filled
                    // profile does not overwrite a saved name with one part.
                    if (!userMetaData.optString("first_name").isEmpty() && !userMetaData.optString("last_name").isEmpty()) {
                        Utils.saveName(myContext, userMetaData.optString("first_name") + " " + userMetaData.optString("last_name"));
                    }
                    String profileUrl = userMetaData.optString("profile_pic");
                    if (profileUrl != null && !profileUrl.isEmpty()) {
                        // Only values starting with "http" are loaded; any other non-empty value
                        // leaves the image view unchanged.
                        if (profileUrl.startsWith("http")) {
                            Picasso.with(myContext).load(profileUrl).fit().centerInside().into(profileImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }
                    }

                    if (designationList.size() > 0) {
                        String designationId = userMetaData.optString("designation");
                        if (designationList.size() > 0) {
                            // An unknown or missing saved id falls back to the first item, so
                            // indexOf always finds the returned object and the selection stays
                            // valid.
                            selectedDesignation = getDesignation(designationId);
                            designationSpinner.setSelectedIndex(designationList.indexOf(selectedDesignation));
                        }
                    }
                    if (departmentList.size() > 0) {
                        String departmentId = userMetaData.optString("department");
                        if (departmentList.size() > 0) {
                            selectedDepartment = getSearchParam(departmentList, departmentId);
                            // SearchableSpinner is an AdapterView, so it uses setSelection where
                            // the MaterialSpinners use setSelectedIndex.
                            departmentSpinner.setSelection(departmentList.indexOf(selectedDepartment));
                        }
                    }
                    if (blockList.size() > 0) {
                        String blockId = userMetaData.optString("block_panchayat");
                        if (blockList.size() > 0) {
                            selectedBlock = getSearchParam(blockList, blockId);
                            blockSpinner.setSelectedIndex(blockList.indexOf(selectedBlock));
                        }
                    }

                    // Verified profiles can no longer be edited
                    String verified = userMetaData.optString("verified");
                    // A verified value of "1" disables the spinners and text fields; the Update
                    // button itself is not in the list.
                    if (verified != null && verified.equals("1")) {
                        disableViews(designationSpinner, departmentSpinner, blockSpinner, firstNameEditText, lastNameEditText, emailEditText, descEditText);
                    }
                }
            }
        });
    }

    private void disableViews(View... view) {
        for (View v : view) {
            v.setEnabled(false);

        }
    }

    /**
     * Precondition: the list is non-empty, since both fallbacks call get(0); callers check size
     * first. Ids match ignoring case. An empty id, or the literal text "null" as optString returns
     * for a JSON null, also falls back to the first entry; for example, a block id of "null"
     * selects blockList's first item.
     */
    private SearchParam getSearchParam(ArrayList<SearchParam> searchParamArrayList, String searchParamId) {
        if (searchParamId == null || searchParamId.isEmpty() || searchParamId.equalsIgnoreCase("null"))
            return searchParamArrayList.get(0);
        for (SearchParam searchParam : searchParamArrayList) {
            if (searchParam.getId().equalsIgnoreCase(searchParamId)) {
                return searchParam;
            }
        }
        return searchParamArrayList.get(0);
    }

    /**
     * Same lookup as getSearchParam, over designationList, with the same non-empty precondition
     * and first-item fallback.
     */
    private Designation getDesignation(String designationId) {
        if (designationId == null || designationId.isEmpty() || designationId.equalsIgnoreCase("null"))
            return designationList.get(0);
        for (Designation designation : designationList) {
            if (designation.getId().equalsIgnoreCase(designationId)) {
                return designation;
            }
        }
        return designationList.get(0);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    /**
     * Bound to a view click; validation stops at the first bad field, checking first name, then
     * last name, then email, so only that field gets the error and focus.
     */
    public void onUpdate(View view) {
        // The fields are bound in init(), which on the redirect path waits for the form options,
        // and the three selections come from those options.
        if (firstNameEditText == null || selectedDesignation == null || selectedDepartment == null || selectedBlock == null) {
            Utils.toaster(myContext, "Loading the form, please try again");
            return;
        }
        if (!validateEmpty(firstNameEditText)) {
            return;
        }
        if (!validateEmpty(lastNameEditText)) {
            return;
        }
        if (!validateEmail(emailEditText)) {
            return;
        }

        MyRequestParams params = new MyRequestParams();
        params.add("first_name", firstNameEditText.getText().toString());
        params.add("last_name", lastNameEditText.getText().toString());
        params.add("email", emailEditText.getText().toString());
        params.add("designation", selectedDesignation.getId());
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("description", descEditText.getText().toString());
        params.add("block_panchayat", selectedBlock.getId());
        params.add("department", selectedDepartment.getId());
        try {
            // put can throw FileNotFoundException for an unreadable file; it is only logged and
            // the request is still sent without stopping.
            params.put("profile_pic", selectedImageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Utils.logger(params.toString());
        // On a slow network the request is not attempted; it is queued and the user is shown the
        // same success message as for a sent one.
        if (isNetworkSpeedSlow()) {
            handleFormFailure("userProfileViewUpdate/v2/user", params, "Profile was saved successfully. Thank you.");
            return;
        }

        RESTClient.post(this, "userProfileViewUpdate/v2/user", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
                Utils.logger(resp.toString());

                Utils.saveUserDesignation(myContext, selectedDesignation.getName());

                JSONObject metaObject = resp.optJSONObject("user_meta_data");
                // A response without user_meta_data keeps the stored avatar, so the saved value is
                // rewritten unchanged rather than cleared.
                String profilePic = metaObject != null ? metaObject.optString("profile_pic") : Utils.loadUserAvatar(myContext);
                Utils.saveUserAvatar(myContext, profilePic);

                Utils.hideKeyboard(ProfileActivity.this);
                Utils.toaster(myContext, "Profile Updated");
                Utils.saveName(myContext, firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString());
                Utils.saveUserDisplayName(myContext, firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString());

                //Store Sector Related ID to local memory
                JSONArray sectorArray = selectedDepartment.getJsonObject().optJSONArray("departments_scheme");
                if (sectorArray != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < sectorArray.length(); i++) {
                        JSONObject scheme = sectorArray.optJSONObject(i);
                        String id = scheme.optString("scheme_ID");
                        if (i > 0) sb.append(",");
                        sb.append(id);
                    }
                    Utils.saveSectorBasedOnDept(myContext, sb.toString());
                }

                String redirect = getIntent().getStringExtra("redirect");
                // Only a "home" redirect jumps to MainActivity with the back stack above it
                // cleared; otherwise the user stays on this screen after the toast.
                if (redirect != null && redirect.equals("home")) {
                    Intent i = new Intent(myContext, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failed request is queued the same way, so the user sees the success message
                // even though the server has not accepted the change yet.
                handleFormFailure("userProfileViewUpdate/v2/user", params, "Profile was saved successfully. Thank you.");
            }
        });
    }

    // Stores the request locally for a later retry and tells the user it was saved
    private void handleFormFailure(String tag, MyRequestParams params, String succMsg) {
        // The request is saved under the endpoint path as its tag. The dialog cannot be cancelled,
        // so the only way out is OK, which finishes the activity.
        LocalRequestParam lParam = new LocalRequestParam(tag, params);
        Utils.saveRequestParams(myContext, lParam);
        new MaterialDialog.Builder(myContext)
                .content(succMsg)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * On failure the field gets the error and focus, and false stops onUpdate.
     */
    private boolean validateEmpty(MaterialEditText ed) {
        // Trimming makes whitespace-only input count as empty. setError(null) clears an earlier
        // error.
        if (ed.getText().toString().trim().isEmpty()) {
            ed.setError(getString(R.string.error_empty_field));
            requestFocus(ed);
            return false;
        } else {
            ed.setError(null);
        }

        return true;
    }

    /**
     * Empty and malformed input get different messages; the trimmed text is matched in full
     * against Android's Patterns.EMAIL_ADDRESS, so "a@b" with no domain dot fails.
     */
    private boolean validateEmail(MaterialEditText ed) {
        if (ed.getText().toString().trim().isEmpty()) {
            ed.setError(getString(R.string.error_empty_field));
            requestFocus(ed);
            return false;
        } else {
            if (isValidEmail(ed.getText().toString().trim())) {
                ed.setError(null);
            } else {
                ed.setError(getString(R.string.error_invalid_email));
                requestFocus(ed);
                return false;
            }
        }

        return true;
    }

    private boolean isValidEmail(String email) {
        if (email.length() > 0) {
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            return pattern.matcher(email).matches();
        }
        return false;
    }

    private boolean validateAadhaar(MaterialEditText ed) {
        if (ed.getText().toString().trim().isEmpty()) {
            ed.setError(getString(R.string.error_empty_field));
            requestFocus(ed);
            return false;
        } else {
            if (isValidAadhaar(ed.getText().toString().trim())) {
                ed.setError(null);
            } else {
                ed.setError(getString(R.string.error_invalid_aadhaar));
                requestFocus(ed);
                return false;
            }
        }

        return true;
    }

    // Twelve digits with a valid Verhoeff check digit
    private boolean isValidAadhaar(String target) {
        // matches() requires the whole string to be digits, so "1234 5678 9012" or eleven digits
        // fail before the checksum runs.
        Pattern pattern = Pattern.compile("\\d{12}");
        boolean isValidPattern = pattern.matcher(target).matches();
        if (isValidPattern) {
            return VerhoeffAlgorithm.validateVerhoeff(target);
        }
        return isValidPattern;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /*IMAGE PICKER*/

    public void onChange(View view) {
        showImagePickerDialog();
    }

    private void showImagePickerDialog() {
        // Single selection with folder browsing and a camera option; the chosen images come back
        // through onActivityResult.
        ImagePicker.with(this)
                .setToolbarColor("#ec5237")
                .setStatusBarColor("#861804")
                .setToolbarTextColor("#FFFFFF")
                .setToolbarIconColor("#FFFFFF")
                .setProgressBarColor("#435f9c")
                .setBackgroundColor("#FAFAFA")
                .setCameraOnly(false)
                .setMultipleMode(false)
                .setFolderMode(true)
                .setShowCamera(true)
                .setFolderTitle("Albums")
                .setDoneTitle("Done")
                .setSavePath(getString(R.string.app_name))
                .start();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK and data is handled; everything, including other
        // results, is still passed to super.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            if (images != null && images.size() > 0) {
                Image image = images.get(0);
                // Only the first image is used; resizeBitmap returning null leaves the earlier
                // selection in place and shows a toast instead of updating the preview.
                selectedImageFile = resizeBitmap(new File(image.getPath()));
                if (selectedImageFile != null) {
                    Picasso.with(myContext).load(selectedImageFile).fit().centerCrop().into(profileImageView);
                } else Utils.toaster(myContext, "Unable to attach image. Please try again.");
            } else Utils.toaster(myContext, "Unable to pick image. Please try again.");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
