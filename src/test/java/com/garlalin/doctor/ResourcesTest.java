/*
 * Checks that each listed layout, drawable, animation and string resource still has the fixed
 * integer id it is compared against, pairing expected numbers with R constants by position, so
 * regenerated ids that change fail here.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The resources that the code first named by number keep those numbers. */
public class ResourcesTest {

	@Test
	public void numericIdsInTheCodeNameTheirResources() {
		assertArrayEquals(new int[] { 2130903068, 2130903198, 2130903253, 2130903281 },
				new int[] { R.layout.select_edit_article_layout, R.layout.preview_course_layout,
						R.layout.patient_info_layout, R.layout.reservation_phone_confirm_dialog_layout });
		assertArrayEquals(new int[] { 2130837738, 2130968580 },
				new int[] { R.drawable.default_user_photo, R.anim.abc_slide_out_bottom });
		assertArrayEquals(new int[] { 2131361814, 2131361871, 2131362052, 2131362208 },
				new int[] { R.string.back, R.string.control_objective, R.string.article_details,
						R.string.http_data_error });
	}
}
