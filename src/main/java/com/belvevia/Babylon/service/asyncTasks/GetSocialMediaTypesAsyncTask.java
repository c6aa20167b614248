/*
 * Looks up two CRM member additional columns in the background and reports which of them hold
 * data, as a list of social media type names. doInBackground builds the result off the main
 * thread, and onPostExecute then passes it on the main thread to ServiceController listeners under
 * the "social-media-types" key.
 */
package com.belvevia.Babylon.service.asyncTasks;

import android.os.AsyncTask;

import com.belvevia.Babylon.dto.crm.DtoCrmMemberAdditionalColumnResponse;
import com.belvevia.Babylon.dto.crm.DtoSocialMediaTypesResponse;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.CrmService;
import com.belvevia.Babylon.service.CrmServiceClient;

import java.util.ArrayList;

public class GetSocialMediaTypesAsyncTask extends AsyncTask<Void, Void, DtoSocialMediaTypesResponse> {

    @Override
    protected DtoSocialMediaTypesResponse doInBackground(Void... params) {
        DtoSocialMediaTypesResponse result = new DtoSocialMediaTypesResponse();
        // The list starts empty, so when neither column has entries, listeners still get an empty,
        // non-null list.
        result.socialMediaTypes = new ArrayList<String>();

        try {
            CrmService crmService = CrmServiceClient.getCrmService();

            DtoCrmMemberAdditionalColumnResponse facebookResponse = crmService.getMemberAdditionalColumn(
                    ServiceController.getAuth().getTokenType() + " " + ServiceController.getAuth().getAccessToken(), 115);

            // A name is added only when the response, its EntityModel and at least one entry all
            // exist; column 115 with one entry adds "facebook".
            if (facebookResponse != null && facebookResponse.EntityModel != null && facebookResponse.EntityModel.size() > 0) {
                result.socialMediaTypes.add("facebook");
            }

            DtoCrmMemberAdditionalColumnResponse spotifyResponse = crmService.getMemberAdditionalColumn(
                    ServiceController.getAuth().getTokenType() + " " + ServiceController.getAuth().getAccessToken(), 130);

            if (spotifyResponse != null && spotifyResponse.EntityModel != null && spotifyResponse.EntityModel.size() > 0) {
                result.socialMediaTypes.add("spotify");
            }
        } catch (Exception e) {
            // Any exception sets the list to null, even one on the second lookup after the first
            // added a name, so a failure differs from the empty list of a successful call.
            result.socialMediaTypes = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(DtoSocialMediaTypesResponse response) {
        ServiceController.notifyDataListeners("social-media-types", response);
        super.onPostExecute(response);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
