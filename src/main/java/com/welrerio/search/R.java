package com.welrerio.search;

public final class R
{

	public static final class anim
	{
		public static final int corpus_selector_close = 0x7f040004;

		public static final int corpus_selector_open = 0x7f040005;

		public static final int grow_from_topleft_to_bottomright = 0x7f040013;
	}

	public static final class color
	{

		public static final int result_summary = 0x7f090078;

		public static final int result_title = 0x7f090079;
	}

	public static final class raw
	{

		public static final int audio = 0x7f060000;

		public static final int calendar = 0x7f060002;

		public static final int calllog = 0x7f060003;

		public static final int email = 0x7f060005;

		public static final int file = 0x7f060006;

		public static final int image = 0x7f060007;

		public static final int mms = 0x7f060008;

		public static final int notes = 0x7f060009;

		public static final int simsms = 0x7f06000a;

		public static final int sms = 0x7f06000b;

		public static final int video = 0x7f060012;

		public static final int web = 0x7f060013;
	}

	public static final class string
	{

		public static final int app_name = 0x7f070000;

		public static final int description = 0x7f070001;

		public static final int file_infor = 0x7f070002;

		public static final int mime_t9 = 0x7f070003;

		public static final int restart_index_effect = 0x7f070004;
	}

}
