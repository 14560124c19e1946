/*
 * Body holding one imageUrl string under the key imageUrl.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadProfilePicRequestInfo implements Serializable {
    //region Variables

    @SerializedName("imageUrl") public String imageUrl           ;

    //endregion
}
