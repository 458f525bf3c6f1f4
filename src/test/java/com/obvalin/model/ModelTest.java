/*
 * Robolectric tests of NewTask, CustomField and Task. Each model is built from JSON with Gson, as
 * a server answer would be. It is then either copied through a Parcel or merged with absorb(), and
 * the assertions pin the fields that must survive those paths.
 */
package com.obvalin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models as screens hand them on: through a Parcel, or taking in a task's newer copy. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Writing leaves the Parcel's position at its end, so setDataPosition(0) is needed before
     * createFromParcel can read anything back. The finally block returns the Parcel to the pool
     * even when a read throws.
     */
    private static <T> T throughParcel(Parcelable model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            model.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void anOfferAndAFieldComeBackWholeFromAParcel() {
        NewTask offer = new Gson().fromJson("{\"job_id\":7001,\"numberOfHaulers\":2,\"waste_Weight_Estimate\":\"40 kg\","
                + "\"job_pickup_phone\":\"+61 2 9000 0001\",\"job_type\":\"0\",\"template_name\":\"Bulky\"}", NewTask.class);
        NewTask offerCopy = throughParcel(offer, NewTask.CREATOR);
        assertEquals(2, offerCopy.getNumberOfHaulers());
        assertEquals("40 kg", offerCopy.getWaste_Weight_Estimate());
        assertEquals("Bulky", offerCopy.getTemplate_name());

        CustomField licence = new Gson().fromJson("{\"label\":\"Licence\",\"data_type\":\"Text\",\"app_side\":\"1\",\"required\":\"1\"}", CustomField.class);
        // This flag is set outside Gson, so only writeToParcel and CREATOR can carry it to the
        // copy.
        licence.setReadableFromProfile(true);
        CustomField licenceCopy = throughParcel(licence, CustomField.CREATOR);
        assertTrue(licenceCopy.isReadOnly());
        assertFalse(licenceCopy.isInComplete()); // the driver can't fill it here, so it doesn't hold the task up
    }

    @Test
    public void aTaskTakingInACopyOfAnotherTypeFollowsIt() {
        Task task = new Gson().fromJson("{\"job_id\":5001,\"job_type\":\"0\",\"job_pickup_address\":\"12 George St, Sydney NSW\"}", Task.class);
        assertEquals("12 George St, Sydney NSW", task.getJobAddress());

        // The copy changes job_type from "0" to "1" and adds job_address. After absorb,
        // getJobAddress returns job_address, where before it returned job_pickup_address.
        task.absorb(new Gson().fromJson("{\"job_id\":5001,\"job_type\":\"1\",\"job_pickup_address\":\"12 George St, Sydney NSW\","
                + "\"job_address\":\"48 Oxford St, Paddington NSW\"}", Task.class));
        assertEquals("48 Oxford St, Paddington NSW", task.getJobAddress());
    }
}
