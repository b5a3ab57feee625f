/*
 * ISO8583 packer of the framework (finance_jni).
 *
 * Message: field 0 (the MTI) by its own definition, the bitmap (8 bytes, bit 1 the MSB of the
 * first byte; a secondary 8 bytes and bit 1 set when a field 65-128 is present), then the present
 * fields in ascending order.
 * Fields: n and z are packed BCD when compressed (z takes hex nibbles, '=' as 'D'), ASCII
 * otherwise; a, an, ans and b are bytes as given. LL/LLL prefixes are BCD (1 or 2 bytes) when
 * compressed, ASCII digits otherwise, and count digits for n/z, bytes for the others. A fixed b
 * field's length is in bits.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#include "iso8583.h"

struct buf {
	unsigned char *p;
	size_t len;
	size_t cap;
};

static int buf_put(struct buf *b, const unsigned char *src, size_t n)
{
	if (b->len + n > b->cap) {
		size_t cap = b->cap ? b->cap : 256;
		unsigned char *p;
		while (cap < b->len + n)
			cap *= 2;
		p = realloc(b->p, cap);
		if (p == NULL)
			return -1;
		b->p = p;
		b->cap = cap;
	}
	memcpy(b->p + b->len, src, n);
	b->len += n;
	return 0;
}

static int buf_byte(struct buf *b, int c)
{
	unsigned char x = (unsigned char)c;
	return buf_put(b, &x, 1);
}

int iso_parse_type(const char *name)
{
	if (strcmp(name, "a") == 0) return ISO_A;
	if (strcmp(name, "an") == 0) return ISO_AN;
	if (strcmp(name, "ans") == 0) return ISO_ANS;
	if (strcmp(name, "z") == 0) return ISO_Z;
	if (strcmp(name, "b") == 0) return ISO_B;
	if (strcmp(name, "n") == 0) return ISO_N;
	return ISO_NONE;
}

void iso_config_init(struct iso_config *c, int compress)
{
	int i;
	memset(c, 0, sizeof(*c));
	c->compress = compress;
	for (i = 0; i <= ISO_MAX_FIELD; i++)
		c->padding[i] = -1;
}

void iso_config_add(struct iso_config *c, int resp, int id, const char *type, int len,
		int align_right, int is_var, int is_long_var)
{
	struct iso_field_def *d;
	if (id < 0 || id > ISO_MAX_FIELD)
		return;
	d = resp ? &c->resp[id] : &c->req[id];
	d->type = iso_parse_type(type);
	d->len = len;
	d->align_right = align_right;
	d->var = !is_var ? ISO_FIXED : (is_long_var ? ISO_LLLVAR : ISO_LLVAR);
	d->padding = -1;
}

void iso_config_set_padding(struct iso_config *c, int id, int padding)
{
	if (id >= 0 && id <= ISO_MAX_FIELD)
		c->padding[id] = padding;
}

void iso_config_make_layout(const struct iso_config *c, int for_response, struct iso_layout *out)
{
	int i;
	out->compress = c->compress;
	for (i = 0; i <= ISO_MAX_FIELD; i++) {
		out->defs[i] = (for_response && c->resp[i].type != ISO_NONE) ? c->resp[i] : c->req[i];
		out->defs[i].padding = c->padding[i];
	}
}

int iso_config_is_binary(const struct iso_config *c, int id)
{
	if (id < 0 || id > ISO_MAX_FIELD)
		return 0;
	if (c->resp_applied && c->resp[id].type != ISO_NONE)
		return c->resp[id].type == ISO_B;
	return c->req[id].type == ISO_B;
}

static int is_digit_type(int type)
{
	return type == ISO_N || type == ISO_Z;
}

/* the most digits or bytes a field's content may hold */
static int unit_limit(const struct iso_field_def *d)
{
	if (d->var == ISO_LLVAR)
		return d->len < 99 ? d->len : 99;
	if (d->var == ISO_LLLVAR)
		return d->len < 999 ? d->len : 999;
	if (d->type == ISO_B)
		return (d->len + 7) / 8;
	return d->len;
}

static int hex_value(int c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	return -1;
}

static int nibble_of(int type, int c)
{
	if (type == ISO_N)
		return (c >= '0' && c <= '9') ? c - '0' : -1;
	if (c == '=')
		return 0xD;
	return hex_value(c);
}

static int default_padding(int type)
{
	if (is_digit_type(type))
		return '0';
	if (type == ISO_B)
		return 0;
	return ' ';
}

/* appends the wire form of one field; returns 0, or -1 when the value doesn't fit the definition */
static int encode_field(const struct iso_field_def *d, int compress, const unsigned char *v,
		size_t n, struct buf *out)
{
	int limit = unit_limit(d);
	int pad = d->padding >= 0 ? d->padding : default_padding(d->type);
	unsigned char *content;
	size_t count = n, i;
	int rc = -1;

	if (n > (size_t)limit)
		return -1;
	if (d->var == ISO_FIXED)
		count = (size_t)limit;
	content = malloc(count ? count : 1);
	if (content == NULL)
		return -1;
	if (count > n) {
		size_t fill = count - n;
		memset(d->align_right ? content : content + n, pad, fill);
		memcpy(d->align_right ? content + fill : content, v, n);
	} else {
		memcpy(content, v, n);
	}

	if (d->var != ISO_FIXED) {
		char digits[4];
		if (compress) {
			if (d->var == ISO_LLVAR) {
				if (buf_byte(out, ((count / 10) << 4) | (count % 10)))
					goto done;
			} else if (buf_byte(out, count / 100) ||
					buf_byte(out, (((count / 10) % 10) << 4) | (count % 10))) {
				goto done;
			}
		} else {
			snprintf(digits, sizeof(digits), d->var == ISO_LLVAR ? "%02d" : "%03d", (int)count);
			if (buf_put(out, (unsigned char *)digits, strlen(digits)))
				goto done;
		}
	}

	if (compress && is_digit_type(d->type)) {
		size_t total = count + (count & 1);
		int pad_nibble = (d->padding >= 0) ? hex_value(d->padding) : 0;
		int hi = -1;
		if ((count & 1) && pad_nibble < 0)
			goto done;
		for (i = 0; i < total; i++) {
			int nib;
			if (count & 1) {
				if (d->align_right)
					nib = (i == 0) ? pad_nibble : nibble_of(d->type, content[i - 1]);
				else
					nib = (i == count) ? pad_nibble : nibble_of(d->type, content[i]);
			} else {
				nib = nibble_of(d->type, content[i]);
			}
			if (nib < 0)
				goto done;
			if (hi < 0) {
				hi = nib;
			} else {
				if (buf_byte(out, (hi << 4) | nib))
					goto done;
				hi = -1;
			}
		}
	} else if (buf_put(out, content, count)) {
		goto done;
	}
	rc = 0;
done:
	free(content);
	return rc;
}

/* reads one field at *pos; returns 0 or a reason */
static int decode_field(const struct iso_field_def *d, int compress, const unsigned char *msg,
		size_t len, size_t *pos, struct iso_value *val)
{
	size_t p = *pos;
	size_t count, nbytes, i;
	unsigned char *content;

	if (d->var != ISO_FIXED) {
		int ndigits = d->var == ISO_LLVAR ? 2 : 3;
		int value = 0;
		if (compress) {
			size_t plen = d->var == ISO_LLVAR ? 1 : 2;
			if (len - p < plen)
				return ISO_ERR_SHORT;
			for (i = 0; i < plen; i++) {
				int hi = msg[p + i] >> 4, lo = msg[p + i] & 0xF;
				if (hi > 9 || lo > 9)
					return ISO_ERR_LENGTH;
				value = value * 100 + hi * 10 + lo;
			}
			p += plen;
		} else {
			if (len - p < (size_t)ndigits)
				return ISO_ERR_SHORT;
			for (i = 0; i < (size_t)ndigits; i++) {
				if (msg[p + i] < '0' || msg[p + i] > '9')
					return ISO_ERR_LENGTH;
				value = value * 10 + (msg[p + i] - '0');
			}
			p += ndigits;
		}
		if (value > unit_limit(d))
			return ISO_ERR_LENGTH;
		count = (size_t)value;
	} else {
		count = (size_t)unit_limit(d);
	}

	nbytes = (compress && is_digit_type(d->type)) ? (count + 1) / 2 : count;
	if (len - p < nbytes)
		return ISO_ERR_SHORT;
	content = malloc(count ? count : 1);
	if (content == NULL)
		return ISO_ERR_SHORT;
	if (compress && is_digit_type(d->type)) {
		size_t skip = ((count & 1) && d->align_right) ? 1 : 0;
		for (i = 0; i < count; i++) {
			size_t k = i + skip;
			int nib = (k & 1) ? (msg[p + k / 2] & 0xF) : (msg[p + k / 2] >> 4);
			if (d->type == ISO_N && nib > 9) {
				free(content);
				return ISO_ERR_DIGIT;
			}
			content[i] = (unsigned char)(nib < 10 ? '0' + nib : 'A' + nib - 10);
		}
	} else {
		memcpy(content, msg + p, count);
	}
	free(val->data);
	val->data = content;
	val->len = count;
	val->present = 1;
	*pos = p + nbytes;
	return 0;
}

void iso_data_init(struct iso_data *d, const struct iso_layout *layout)
{
	memset(d, 0, sizeof(*d));
	if (layout != NULL) {
		d->has_layout = 1;
		d->layout = *layout;
	}
}

void iso_data_clear(struct iso_data *d)
{
	int i;
	for (i = 0; i <= ISO_MAX_FIELD; i++) {
		free(d->values[i].data);
		d->values[i].data = NULL;
		d->values[i].len = 0;
		d->values[i].present = 0;
	}
}

int iso_data_set(struct iso_data *d, int id, const unsigned char *v, size_t len)
{
	struct buf check = { NULL, 0, 0 };
	unsigned char *copy;
	int ok;

	if (!d->has_layout || id < 0 || id > ISO_MAX_FIELD || id == 1 || v == NULL ||
			d->layout.defs[id].type == ISO_NONE)
		return 0;
	ok = encode_field(&d->layout.defs[id], d->layout.compress, v, len, &check) == 0;
	free(check.p);
	if (!ok)
		return 0;
	copy = malloc(len ? len : 1);
	if (copy == NULL)
		return 0;
	memcpy(copy, v, len);
	free(d->values[id].data);
	d->values[id].data = copy;
	d->values[id].len = len;
	d->values[id].present = 1;
	return 1;
}

unsigned char *iso_data_pack(const struct iso_data *d, size_t *out_len)
{
	struct buf out = { NULL, 0, 0 };
	unsigned char bitmap[16];
	int i, last = 64;
	const struct iso_layout *l = &d->layout;

	if (!d->has_layout || l->defs[0].type == ISO_NONE || !d->values[0].present)
		return NULL;
	memset(bitmap, 0, sizeof(bitmap));
	for (i = 2; i <= ISO_MAX_FIELD; i++) {
		if (d->values[i].present) {
			bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
			if (i > 64)
				last = 128;
		}
	}
	if (last == 128)
		bitmap[0] |= 0x80;
	if (encode_field(&l->defs[0], l->compress, d->values[0].data, d->values[0].len, &out) ||
			buf_put(&out, bitmap, last / 8))
		goto fail;
	for (i = 2; i <= last; i++) {
		if (d->values[i].present && encode_field(&l->defs[i], l->compress, d->values[i].data,
				d->values[i].len, &out))
			goto fail;
	}
	*out_len = out.len;
	return out.p;
fail:
	free(out.p);
	return NULL;
}

int iso_data_unpack(struct iso_data *d, const unsigned char *msg, size_t len)
{
	const struct iso_layout *l = &d->layout;
	size_t pos = 0;
	int i, reason, nbits = 64, last = 1;
	const unsigned char *bitmap;

	iso_data_clear(d);
	if (!d->has_layout || l->defs[0].type == ISO_NONE)
		return ISO_ERR_LAYOUT;
	reason = decode_field(&l->defs[0], l->compress, msg, len, &pos, &d->values[0]);
	if (reason)
		goto fail;
	if (len - pos < 8) {
		reason = (1 << 8) | ISO_ERR_SHORT;
		goto fail;
	}
	bitmap = msg + pos;
	if (bitmap[0] & 0x80) {
		nbits = 128;
		if (len - pos < 16) {
			reason = (1 << 8) | ISO_ERR_SHORT;
			goto fail;
		}
	}
	pos += nbits / 8;
	for (i = 2; i <= nbits; i++) {
		if (!(bitmap[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))))
			continue;
		if (l->defs[i].type == ISO_NONE) {
			reason = (i << 8) | ISO_ERR_UNDEFINED;
			goto fail;
		}
		reason = decode_field(&l->defs[i], l->compress, msg, len, &pos, &d->values[i]);
		if (reason) {
			reason |= i << 8;
			goto fail;
		}
		last = i;
	}
	if (pos != len) {
		reason = (last << 8) | ISO_ERR_TRAILING;
		goto fail;
	}
	return 0;
fail:
	iso_data_clear(d);
	return reason;
}
