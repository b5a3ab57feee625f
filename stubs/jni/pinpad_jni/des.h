/*
 * Part of the stand-in for libpinpad_jni.so (the PIN pad device library; see pinpad_jni.c):
 * DES and TDEA (ANSI X9.52 / FIPS 46-3) in software, in place of the pad's crypto engine.
 */
#ifndef PINPAD_STUB_DES_H
#define PINPAD_STUB_DES_H

#include <stdint.h>

/* One 8-byte block with single DES. */
void des_block(const uint8_t key[8], const uint8_t in[8], uint8_t out[8], int decrypt);
/* One 8-byte block: single DES for an 8-byte key, TDEA K1K2K1 for 16, K1K2K3 for 24. */
void tdes_block(const uint8_t *key, int keyLen, const uint8_t in[8], uint8_t out[8], int decrypt);
/* len (a multiple of 8) bytes in ECB, or CBC with iv (NULL = zeros). */
void tdes_crypt(const uint8_t *key, int keyLen, int decrypt, int cbc, const uint8_t *iv,
		const uint8_t *in, int len, uint8_t *out);

#endif
