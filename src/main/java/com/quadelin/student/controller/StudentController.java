/*
 * Sends the current student's server requests and turns the JSON replies into response objects.
 * Most methods read the student id from the auth manager and pass the server an inner
 * ResponseListener. That listener parses the JSON and then calls a caller-supplied listener
 * interface, while Volley errors go unchanged to ErrorResponseListener. Megaphone notifications
 * use an instance queue: getPendingMegaphoneNotification takes one if present, or else starts a
 * fetch that refills the queue and posts an event on the bus. Password reset maps two known server
 * messages to their own callbacks.
 */
package com.quadelin.student.controller;

import android.util.Pair;

import cat.mobilejazz.util.GsonExtractor;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.event.MegaphoneNotificationAvailable;
import com.quadelin.student.megaphone.MegaphoneNotification;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class StudentController {

    private  static  String TAG = "StudentController";
    /**
     * Filled only by the megaphone fetch callback and drained one item per call by
     * getPendingMegaphoneNotification. A capacity of 2 is only the initial size, and the deque
     * grows as needed.
     */
    private ArrayDeque<MegaphoneNotification> mMegaphoneNotifications
            = new ArrayDeque<MegaphoneNotification>(2);


    /**
     * Validate student code.
     *
     * @return GsonRequest for the validation call
     */
    public GsonRequest validateStudentCode(final String studentCode, GsonRequest.ResponseListener listener) {
        DojoApplication dojoApplication = DojoApplication.getInstance();

        // Unlike the other calls, this one needs no student id, and the caller's listener receives
        // the raw response.
        return dojoApplication.getServer().validateStudentCode(studentCode, listener);
    }

    /**
     * Fetch info about current student
     *
     * @return GsonRequest for the info call
     */
    public GsonRequest fetchStudentInfo(final StudentInfoResponseListener studentInfoResponseListener,
                                        final ErrorResponseListener errorResponseListener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();

        return dojoApplication.getServer().getStudentInfo(pstudentId, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                JsonElement studentJsonElement = response.getJsonResponse();
                // The fields are assigned directly because StudentInfoResponse has no setters and
                // its fields are package-private, so this works only within the same package.
                StudentInfoResponse studentInfo = new StudentInfoResponse();

                studentInfo.studentUsername = GsonExtractor.extractString(studentJsonElement, "username");
                studentInfo.pstudentId = GsonExtractor.extractString(studentJsonElement, "_id");
                studentInfo.schoolClassIds = GsonExtractor.extractStringArray(studentJsonElement, "classes");
                studentInfo.avatarId = GsonExtractor.extractString(studentJsonElement, "avatar");
                studentInfo.avatarName = GsonExtractor.extractString(studentJsonElement, "avurl");
                studentInfo.parentEmail = GsonExtractor.extractString(studentJsonElement, "parent.email");
                studentInfo.parentStatus = GsonExtractor.extractInteger(studentJsonElement, "parent.status");

                // Notify the listener
                studentInfoResponseListener.onStudentInfoResponse(request, studentInfo);
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                errorResponseListener.onErrorResponse(request, error);
            }
        });
    }

    public interface StudentInfoResponseListener {
        void onStudentInfoResponse(GsonRequest request, StudentInfoResponse studentInfoResponse);
    }

    public interface ErrorResponseListener {
        void onErrorResponse(GsonRequest request, VolleyError error);
    }
    /**
     *  Returns a list of all the classes the pstudent is part of
     */

    public GsonRequest fetchStudentConnectedClasses(final StudentClassesResponseListener studentClassesResponseListener,
                                                    final ErrorResponseListener errorResponseListener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();

        return dojoApplication.getServer().getStudentConnectedClasses(pstudentId, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                // The list is created before the type check, so the listener always gets a
                // non-null list. A body that is not a JSON array gives an empty list rather than
                // an error.
                ArrayList<StudentClassInfoResponse> studentClasses = new ArrayList<StudentClassInfoResponse>();
                JsonElement jsonElementList = response.getJsonResponse();

                if (jsonElementList.isJsonArray()) {
                    JsonArray jsonArray = jsonElementList.getAsJsonArray();
                    int studentClassCount = jsonArray.size();

                    for (int i = 0; i < studentClassCount; i++) {

                        JsonElement studentClassJsonElement = jsonArray.get(i);
                        // Read the class fields from the json object
                        String schoolClassName = GsonExtractor.extractString(studentClassJsonElement, "classname");
                        String schoolClassId = GsonExtractor.extractString(studentClassJsonElement, "classid");
                        String teacherName = GsonExtractor.extractString(studentClassJsonElement, "teachername");
                        String schoolClassIconUrl = GsonExtractor.extractString(studentClassJsonElement, "icon");
                        String schoolClassYear = GsonExtractor.extractString(studentClassJsonElement, "year");


                        // Each array element becomes one entry, kept in server order.
                        StudentClassInfoResponse studentClassInfoResponse = new StudentClassInfoResponse();
                        studentClassInfoResponse.setSchoolClassId(schoolClassId);
                        studentClassInfoResponse.setSchoolClassName(schoolClassName);
                        studentClassInfoResponse.setTeacherName(teacherName);
                        studentClassInfoResponse.setIconUrl(schoolClassIconUrl);
                        studentClassInfoResponse.setYear(schoolClassYear);

                        studentClasses.add(studentClassInfoResponse);
                    }
                }

                // Notify the listener
                studentClassesResponseListener.onStudentClassesResponse(request, studentClasses);
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                errorResponseListener.onErrorResponse(request, error);
            }
        });
    }


    /**
     * Takes the student id and class id from the caller instead of the auth manager. Note that the
     * error listener comes before the result listener here, the reverse of the other fetch
     * methods. The date range is the pair from DateUtils.getDatesForThisWeek, passed first as
     * start and second as end.
     */
    public GsonRequest fetchAwardRecords(String pstudentId, String classId, final ErrorResponseListener errorResponseListener, final StudentAwardRecordsResponseListener studentAwardRecordsResponseListener){

        Pair<Date, Date> dates = DateUtils.getDatesForThisWeek();
        return DojoApplication.getInstance().getServer().getAwardRecords(pstudentId, classId, dates.first, dates.second, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {

                ArrayList<StudentAwardRecordResponse> studentAwardRecords = new ArrayList<StudentAwardRecordResponse>();
                JsonElement jsonElementList = response.getJsonResponse();
                if (jsonElementList.isJsonArray()) {
                    JsonArray jsonArray = jsonElementList.getAsJsonArray();
                    int jsonArraySize = jsonArray.size();
                    for (int i = 0; i < jsonArraySize; i++) {
                        JsonElement studentAwardJsonElement =  jsonArray.get(i);
                        StudentAwardRecordResponse studentAwardRecord = new StudentAwardRecordResponse();
                        // Records whose load returns false are dropped silently, and the remaining
                        // list is still delivered. For example, three elements with one failure
                        // give a list of two.
                        if(studentAwardRecord.load(studentAwardJsonElement)){
                            studentAwardRecords.add(studentAwardRecord);
                        }
                    }
                }


                studentAwardRecordsResponseListener.onStudentAwardRecordsResponse(request, studentAwardRecords);

            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                errorResponseListener.onErrorResponse(request, error);
            }
        });
    }

    /**
     * Interface used to provide callback for award records response
     */


    public interface StudentAwardRecordsResponseListener{
        public void onStudentAwardRecordsResponse(GsonRequest request, ArrayList<StudentAwardRecordResponse> studentAwardRecordResponses);
    }


    public interface StudentClassesResponseListener {
        void onStudentClassesResponse(GsonRequest gsonRequest, ArrayList<StudentClassInfoResponse> studentClassInfoResponses);
    }

    /**
     * Returns null, not an empty list, when the body is missing or not a JSON array. Otherwise it
     * returns only the elements whose load succeeded, in server order.
     */
    private List<MegaphoneNotification> parseMegaphoneNotifications(APIResponse apiResponse) {
        List<MegaphoneNotification> notifications = null;
        JsonElement jsonElementList = apiResponse.getJsonResponse();
        if (jsonElementList != null && jsonElementList.isJsonArray()) {
            JsonArray jsonArray = jsonElementList.getAsJsonArray();
            notifications = new ArrayList<MegaphoneNotification>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement megaNoteElement = jsonArray.get(i);
                MegaphoneNotification megaphoneNotification = new MegaphoneNotification();
                if (megaphoneNotification.load(megaNoteElement)) {
                    notifications.add(megaphoneNotification);
                }
            }
        }
        return notifications;
    }

    /**
     * Returns the next queued notification, or null when the queue is empty. In the empty case it
     * also starts a fetch and returns at once, and the fetched items arrive later through the
     * callback. Callers should therefore call again after MegaphoneNotificationAvailable is
     * posted. No fetch happens while the queue still holds items.
     */
    @Nullable
    public MegaphoneNotification getPendingMegaphoneNotification() {
        MegaphoneNotification pendingNotification = mMegaphoneNotifications.poll();
        if (pendingNotification == null) {
            DojoApplication.getInstance().getServer().getMegaphoneNotifications(new GsonRequest.ResponseListener() {
                @Override
                public void onResponse(GsonRequest request, APIResponse response) {
                    List<MegaphoneNotification> notifications = parseMegaphoneNotifications(response);
                    // The parser returns null when the response is not a json array
                    if (notifications != null) {
                        mMegaphoneNotifications.addAll(notifications);
                    }
                    // The event is posted whenever the queue is non-empty after adding, so it can
                    // also fire for items queued earlier. On error nothing is queued or posted.
                    if (mMegaphoneNotifications.size() > 0) {
                        DojoApplication.getInstance().getBus().post(new MegaphoneNotificationAvailable());
                    }
                }

                @Override
                public void onErrorResponse(GsonRequest request, VolleyError error) {
                }
            });
        }
        return pendingNotification;
    }

    public void markNotificationAsRead(MegaphoneNotification notification) {
        // The notification must be non-null. A null listener is passed, so success or failure is
        // not reported back.
        DojoApplication.getInstance().getServer().markMegaphoneNotificationAsRead(notification.getId(), null);
    }


    public GsonRequest addParentEmail(String parentEmail, GsonRequest.ResponseListener listener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();
        // The email is sent for the current student from the auth manager.
        return dojoApplication.getServer().addParentEmail(pstudentId, parentEmail, listener);
    }


    public GsonRequest addStudentCode(String studentCode, GsonRequest.ResponseListener listener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();

        // The code is attached to the current student from the auth manager.
        return dojoApplication.getServer().addStudentCode(pstudentId, studentCode, listener);
    }

    /**
     * Identifies the account by username and does not read the auth manager's student id.
     */
    public GsonRequest resetStudentPassword (String username, final PasswordResetListener listener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();

        return dojoApplication.getServer().resetStudentPassword(username, new GsonRequest.ResponseListener(){
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                // Passes the APIResponse stored on the request, not the response argument of this
                // callback.
                listener.onPasswordResetSuccess(request.getAPIResponse());
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {

                // The request may carry no parsed APIResponse. A null response, and a null
                // message, both end in onPasswordResetError.
                APIResponse apiResponse = request.getAPIResponse();

                String message = null;
                if(apiResponse != null ){
                    message = apiResponse.getMessage();
                }

                // Both comparisons are exact matches that ignore case, so "No Parent Confirmed"
                // still reaches onPasswordResetParentNotConfirmed. Any other message goes to
                // onPasswordResetError along with the VolleyError.
                if(message != null &&  message.equalsIgnoreCase("no parent confirmed")){
                    listener.onPasswordResetParentNotConfirmed();
                } else if (message != null && message.equalsIgnoreCase("No user with that username")){
                    listener.onPasswordResetUserNotFound();
                } else{
                    listener.onPasswordResetError(request, error);
                }
            }
        });
    }


    /**
     * For each reset request, exactly one of these four methods is called.
     */
    public interface PasswordResetListener {
        public void onPasswordResetSuccess(APIResponse apiResponse);
        public void onPasswordResetError(GsonRequest request, VolleyError error);
        public void onPasswordResetParentNotConfirmed();
        public void onPasswordResetUserNotFound();
    }
}
