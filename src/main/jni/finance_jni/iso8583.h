/*
 * ISO8583 packer of the framework (finance_jni): field layouts, the packing and unpacking of one
 * message. The JNI glue in finance_jni.c keeps these objects behind int handles.
 */
#ifndef FINANCE_ISO8583_H
#define FINANCE_ISO8583_H

#include <stddef.h>

#define ISO_MAX_FIELD 128

/* data class of a field */
enum iso_type { ISO_NONE = 0, ISO_A, ISO_AN, ISO_ANS, ISO_Z, ISO_B, ISO_N };

/* length kind of a field */
enum iso_var { ISO_FIXED = 0, ISO_LLVAR, ISO_LLLVAR };

/* error reasons, the low byte of (field << 8) | reason */
#define ISO_ERR_SHORT 0x01		/* the data ends early */
#define ISO_ERR_LENGTH 0x02		/* invalid length prefix */
#define ISO_ERR_DIGIT 0x03		/* invalid BCD digit */
#define ISO_ERR_UNDEFINED 0x04	/* a bitmap bit set for a field without a definition */
#define ISO_ERR_LAYOUT 0x05		/* no layout applied, or no MTI definition */
#define ISO_ERR_TRAILING 0x06	/* bytes left after the last field */

struct iso_field_def {
	int type;		/* enum iso_type, ISO_NONE when undefined */
	int len;		/* fixed length, or maximum of a variable field (bits for fixed b) */
	int align_right;
	int var;		/* enum iso_var */
	int padding;	/* -1 for the default of the type */
};

struct iso_layout {
	int compress;
	struct iso_field_def defs[ISO_MAX_FIELD + 1];
};

struct iso_config {
	int compress;
	struct iso_field_def req[ISO_MAX_FIELD + 1];
	struct iso_field_def resp[ISO_MAX_FIELD + 1];
	int padding[ISO_MAX_FIELD + 1];
	int resp_applied;	/* the variant that apply()/applyForResponse() made current */
};

struct iso_value {
	unsigned char *data;	/* content as given or as unpacked */
	size_t len;
	int present;
};

struct iso_data {
	int has_layout;
	struct iso_layout layout;
	struct iso_value values[ISO_MAX_FIELD + 1];
};

int iso_parse_type(const char *name);
void iso_config_init(struct iso_config *c, int compress);
void iso_config_add(struct iso_config *c, int resp, int id, const char *type, int len,
		int align_right, int is_var, int is_long_var);
void iso_config_set_padding(struct iso_config *c, int id, int padding);
void iso_config_make_layout(const struct iso_config *c, int for_response, struct iso_layout *out);
int iso_config_is_binary(const struct iso_config *c, int id);

void iso_data_init(struct iso_data *d, const struct iso_layout *layout);
void iso_data_clear(struct iso_data *d);
int iso_data_set(struct iso_data *d, int id, const unsigned char *v, size_t len);
/* returns the packed message (malloc'd) and its length, or NULL */
unsigned char *iso_data_pack(const struct iso_data *d, size_t *out_len);
/* returns 0, or (field << 8) | reason */
int iso_data_unpack(struct iso_data *d, const unsigned char *msg, size_t len);

#endif
