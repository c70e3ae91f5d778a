/*
 * Builds and caches a static map of permissions to request. The map comes from a JSON list passed
 * to askOnlyOptionalPermissions when one is stored, or else from two comma-separated manifest
 * meta-data entries for required and optional permissions, keeping only permissions declared in
 * the manifest that the name switch knows. The ask entry points add a headless fragment to the
 * activity's content view; that fragment reads the same map, runs the dialogs and requests, then
 * calls sendGameLaunchAckToUnity to remove itself and notify the game. Clearing permissionsMap
 * forces a rebuild on the next getPermissionsMap call, so a new list must be stored before the
 * fragment is created. Each method that casts Context to Activity needs an Activity.
 */
package com.veldatro.plugins.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionManager {

    /**
     * Meta-data key whose value is a comma-separated list of permissions that block launch until
     * granted; spaces and newlines are stripped when parsed.
     */
    private final static String KEY_REQUIRED_PERMISSIONS = "rg_permissions_required";
    /**
     * Meta-data key for the optional list, parsed the same way but marked not required.
     */
    private final static String KEY_OPTIONAL_PERMISSIONS = "rg_permissions_optional";
    /**
     * Keyed by the full permission string and handed to the fragment by getPermissionsMap, so both
     * work on the same PermissionInfo objects; null means not built yet.
     */
    private static HashMap<String, PermissionInfo> permissionsMap;  //All permissions


    /**
     * Overwritten with the flag passed to each askOnlyOptionalPermissions call and read by the
     * fragment to choose its optional-only path.
     */
    static boolean askOnlyOptionalPermissions = false;
    // permissions list sent from Unity
    private static ArrayList<String> permissionsToAskList = null;

    /**
     * Returns false at the first required permission that is not granted, and true when every
     * required one is granted or none is required; a map built from the Unity list has no required
     * entries, so it always yields true.
     */
    public static boolean isAllRequiredPermissionsGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//API 23 below permission is not supported
            return true;
        }

        // The map is built once and cached statically, until askOnlyOptionalPermissions gets a
        // new list from Unity.
        if (permissionsMap == null)
            permissionsMap = getPermissionsMap(context);

        if (permissionsMap == null) {
            printLog("Permission Map is Null, So cannot check Permissions");
            return true;
        }

        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (permissionInfo.isRequired()) {
                if (!isPermissionGranted(context, permissionInfo.getName())) {
                    // On API 25 and above a missing WRITE_EXTERNAL_STORAGE grant is skipped, so it
                    // alone never blocks launch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && permissionInfo.isRequired() && permissionInfo.getName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        printLog("Will not ask Write external Storage permission, device API is >= 25");
                        continue;
                    }

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This function is used to make ask optional permission based on arrayList
     */

    public static void askOnlyOptionalPermissions(Context context, String optionalPermissionList, boolean isAlreadyPermissionAskedOnceOptional) {
        // A null or empty string keeps any list stored earlier, and permissionsMap is cleared only
        // after a successful parse; if the JSON fails to parse, the old list and the cached map
        // stay in use.
        if (optionalPermissionList != null && !optionalPermissionList.isEmpty()) {

            try {
                Gson gson = new Gson();
                permissionsToAskList = gson.fromJson(optionalPermissionList, new TypeToken<ArrayList<String>>() {
                }.getType());
                permissionsMap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stored before the fragment is added, because the fragment reads it while deciding what
        // to show.
        askOnlyOptionalPermissions = isAlreadyPermissionAskedOnceOptional;
        askPermissions(context);
    }

    /**
     * Same as the three-argument form with no new list, so whatever list was stored earlier stays
     * in effect.
     */
    public static void askOnlyOptionalPermissions(Context context, boolean isAlreadyPermissionAskedOnceOptional) {
        askOnlyOptionalPermissions(context, null, isAlreadyPermissionAskedOnceOptional);
    }

    /**
     * The tag matters: sendGameLaunchAckToUnity finds the fragment by FRAGMENT_NAME to remove it.
     */
    public static void askPermissions(Context context) {
       ((Activity) context).getFragmentManager().beginTransaction().add(android.R.id.content, new PermissionOnStartFragment(), PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }

    /**
     * Same as askPermissions(Context) except that the bundle is set as the fragment's arguments
     * before it is added.
     */
    public static void askPermissions(Context context, Bundle bundle){
        PermissionOnStartFragment permissionOnStartFragment = new PermissionOnStartFragment();
        permissionOnStartFragment.setArguments(bundle);

        ((Activity) context).getFragmentManager().beginTransaction().add(android.R.id.content, permissionOnStartFragment, PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }


    /**
     * This function is used to ask single permission
     */

    public static void askSelectivePermission(Context context, String gameObject, String functionName, String educationalMessage, String appSettingsMessage, String singlePermissionName) {

        // The single permission, the target object and method, and both dialog messages travel to
        // the request fragment as string arguments under these keys.
        Bundle bundleToShow = new Bundle();
        bundleToShow.putString("permissionName", singlePermissionName);
        bundleToShow.putString("gameObject", gameObject);
        bundleToShow.putString("functionName", functionName);
        bundleToShow.putString("educationalMessage", educationalMessage);
        bundleToShow.putString("appSettingsMessage", appSettingsMessage);

        PermissionRequestFragment permissionRequestFragment = new PermissionRequestFragment();
        permissionRequestFragment.setArguments(bundleToShow);

        ((Activity) context).getFragmentManager().beginTransaction().add(android.R.id.content, permissionRequestFragment, "PermissionRequestFragment").commit();
    }




    protected static boolean isPermissionGranted(Context context, String permissionName) {
        return ActivityCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes the start fragment by its tag first, then sends "StartGameFromAndroid" to the
     * OnAllRequiredPermissionGrantedCallback method of the RGPermissionPluginObject game object.
     */
    protected static void sendGameLaunchAckToUnity(Context context) {
        //removing fragment instance
        FragmentManager fm = ((Activity) context).getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME);
        fm.beginTransaction().remove(fragment).commit();

        UnityController.sendMessageToUnity("RGPermissionPluginObject", "OnAllRequiredPermissionGrantedCallback", "StartGameFromAndroid");
        printLog("Send Game Launch message to unity");
    }

    /**
     * Parses only when nothing is cached, so a map cleared by askOnlyOptionalPermissions is
     * rebuilt here from the new list.
     */
    protected static HashMap<String, PermissionInfo> getPermissionsMap(Context context) {
        if (permissionsMap == null)
            permissionsMap = parseAllPermissionsFromManifest(context);
        return permissionsMap;
    }

    private static HashMap<String, PermissionInfo> parseAllPermissionsFromManifest(Context context) {

        // A stored Unity list wins over the manifest meta-data, and all its entries are parsed as
        // optional.
        if (permissionsToAskList != null && permissionsToAskList.size() > 0) {
            //From Unity of C#
            StringBuilder sb = new StringBuilder();
            // Joined with commas, e.g. [CAMERA, RECORD_AUDIO] becomes
            // "...CAMERA,...RECORD_AUDIO,"; String.split drops the trailing empty piece.
            for (int i = 0; i < permissionsToAskList.size(); i++) {
                sb.append(permissionsToAskList.get(i));
                if (i - 1 < permissionsToAskList.size())
                    sb.append(",");
            }
            printLog("permissionsToAskFrom Unity: " + sb.toString());
            permissionsMap = parsePermissions(context, sb.toString(), false);

        } else {

            // A missing key returns null, which parsePermissions turns into an empty map.
            String permissionsForRequired = getMetaData(context, KEY_REQUIRED_PERMISSIONS);
            String permissionsForOptional = getMetaData(context, KEY_OPTIONAL_PERMISSIONS);
            HashMap<String, PermissionInfo> requiredPermissions = parsePermissions(context, permissionsForRequired, true);/*Parsing String of Required Permission from Manifest*/
            HashMap<String, PermissionInfo> optionalPermissions = parsePermissions(context, permissionsForOptional, false);/*Parsing String of Optional Permission from Manifest*/
            permissionsMap = new HashMap<>();
            // Optional entries are added after required ones, so a permission listed under both
            // keys ends up optional.
            permissionsMap.putAll(requiredPermissions); /*Adding Required Permission*/
            permissionsMap.putAll(optionalPermissions); /*Adding Optional Permission*/
        }
        return permissionsMap;
    }

    /**
     * Any failure returns null, including a NullPointerException caught as Exception when the
     * application has no meta-data bundle.
     */
    private static String getMetaData(Context context, String metaDataName) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(metaDataName);
        } catch (PackageManager.NameNotFoundException e) {
            printLog("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (Exception e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        } catch (Error e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        }
        return null;
    }

    private static HashMap<String, PermissionInfo> parsePermissions(Context context, String permissions, boolean isCompulsoryPermissionType) {
        HashMap<String, PermissionInfo> map = new HashMap<>();
        if (permissions == null)
            return map;
        // E.g. "a, b\nc" becomes "a,bc" before splitting, so entries must be separated by commas
        // and not by newlines alone.
        String[] permissionArray = permissions.replaceAll(" ", "").replaceAll("\n", "").split(",");
        for (String permission : permissionArray) {
            // An entry is kept only when it is declared in the manifest and getPermissionName
            // knows it; otherwise it is logged and dropped.
            if (isPermissionExistInManifest(context, permission)) {
                String permName = getPermissionName(context, permission);
                String permDesc = getPermissionDescription(context, permission);
                if (permName != null) {
                    map.put(permission, new PermissionInfo(context, permission, permName, permDesc, isCompulsoryPermissionType));
                } else {
                    printLog("Permission description is not exist in Plugin, Please add in Jar file");
                }
            } else {
                printLog("Permission is not declared in manifest, Permission: " + permission);
            }
        }
        return map;
    }

    /**
     * This function is check if the permission exists in manifest or not
     */
    public static boolean isPermissionExistInManifest(Context context, String permissionToCheck) {
        PackageInfo packageInfo = null;
        try {
            // Compares exactly, case included, against the permissions this package requests; any
            // exception while reading the package info gives false.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null)
                for (String permission : packageInfo.requestedPermissions) {
                    if (permission.equals(permissionToCheck))
                        return true;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a fresh PermissionInfo instead of reading the cached map; returns false once granted,
     * otherwise true if a rationale should be shown or PermissionInfo reports the permission as
     * new.
     */
    public static boolean canAskPermission(Context context, String permission) {
        PermissionInfo permissionInfo = new PermissionInfo(context, permission);
        if (isPermissionGranted(context, permissionInfo.getName()))
            return false;
        else if (canShowRationalDialog((Activity) context, permissionInfo.getName()) || permissionInfo.getIsPermissionNew())
            return true;
        return false;
    }

    public static boolean canShowRationalDialog(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Both location permissions share one description; any other permission gets "None".
     */
    private static String getPermissionDescription(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.GET_ACCOUNTS:
                return context.getString(R.string.rg_perm_desc_get_accounts);
            case Manifest.permission.READ_PHONE_STATE:
                return context.getString(R.string.rg_perm_desc_read_phone_state);
            case Manifest.permission.CAMERA:
                return context.getString(R.string.rg_perm_desc_camera);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.rg_perm_desc_write_external_storage);
            case Manifest.permission.RECORD_AUDIO:
                return context.getString(R.string.rg_perm_desc_record_audio);
            case Manifest.permission.BLUETOOTH:
                return context.getString(R.string.rg_perm_desc_bluetooth);
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return context.getString(R.string.rg_perm_desc_access_location);
        }

        return "None";
    }

    /**
     * Covers the same cases as getPermissionDescription, so a permission has a name exactly when
     * its description is something other than "None".
     */
    private static String getPermissionName(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.GET_ACCOUNTS:
                return context.getString(R.string.rg_perm_name_get_accounts);
            case Manifest.permission.READ_PHONE_STATE:
                return context.getString(R.string.rg_perm_name_read_phone_state);
            case Manifest.permission.CAMERA:
                return context.getString(R.string.rg_perm_name_camera);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.rg_perm_name_write_external_storage);
            case Manifest.permission.RECORD_AUDIO:
                return context.getString(R.string.rg_perm_name_record_audio);
            case Manifest.permission.BLUETOOTH:
                return context.getString(R.string.rg_perm_name_bluetooth);
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return context.getString(R.string.rg_perm_name_access_location);

        }

        // Permissions outside this list get no name, so parsePermissions skips them.
        return null;
    }

    /**
     * Uses the same log tag as the fragment, so one logcat filter shows the whole flow.
     */
    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }
}
