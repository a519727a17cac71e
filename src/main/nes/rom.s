; The bundled ROM (/1.png, stored on first start as "Battle City (J)"): vNES's own
; iNES test cart. Mapper 0, one 16 KiB PRG bank, one 8 KiB CHR bank. It draws a
; brick field in a steel frame and moves a tank sprite with the pad's directions.
; Build: ca65 rom.s && ld65 -C rom.cfg -o ../resources/1.png rom.o

.segment "HEADER"
        .byte "NES", $1A, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0

.segment "CODE"
reset:  sei
        cld
        ldx #$FF
        txs
        inx
        stx $2000
        stx $2001
vwait1: bit $2002
        bpl vwait1
vwait2: bit $2002
        bpl vwait2
        lda #$3F                ; palette
        sta $2006
        lda #$00
        sta $2006
        ldx #0
pal:    lda palette,x
        sta $2007
        inx
        cpx #32
        bne pal
        lda #$20                ; name table 0
        sta $2006
        lda #$00
        sta $2006
        ldy #0
row:    ldx #0
col:    jsr tileat
        sta $2007
        inx
        cpx #32
        bne col
        iny
        cpy #30
        bne row
        lda #0                  ; attributes: palette 0
        ldx #64
attr:   sta $2007
        dex
        bne attr
        lda #112                ; the tank: sprite 0
        sta $0200
        lda #3
        sta $0201
        lda #0
        sta $0202
        lda #120
        sta $0203
        ldx #4                  ; other sprites off screen
        lda #$F0
hide:   sta $0200,x
        inx
        bne hide
        lda #0
        sta $2005
        sta $2005
        lda #$80                ; NMI on
        sta $2000
        lda #$1E                ; background and sprites on
        sta $2001
idle:   jmp idle

; tile at column X, row Y: steel frame, bricks in blocks, else blank
tileat: cpy #0
        beq steel
        cpy #29
        beq steel
        cpx #0
        beq steel
        cpx #31
        beq steel
        tya
        and #4
        beq blank
        txa
        and #4
        beq blank
        lda #1
        rts
steel:  lda #2
        rts
blank:  lda #0
        rts

nmi:    pha
        txa
        pha
        lda #$02                ; sprite DMA from $0200
        sta $4014
        lda #1                  ; read the pad into $10: A B Select Start Up Down Left Right
        sta $4016
        lda #0
        sta $4016
        ldx #8
readpad:lda $4016
        lsr a
        ror $10
        dex
        bne readpad
        lda $10
        and #$10
        beq noup
        dec $0200
noup:   lda $10
        and #$20
        beq nodown
        inc $0200
nodown: lda $10
        and #$40
        beq noleft
        dec $0203
noleft: lda $10
        and #$80
        beq noright
        inc $0203
noright:lda #0
        sta $2005
        sta $2005
        pla
        tax
        pla
irq:    rti

palette:.byte $0F,$16,$00,$30, $0F,$16,$00,$30, $0F,$16,$00,$30, $0F,$16,$00,$30
        .byte $0F,$28,$18,$30, $0F,$28,$18,$30, $0F,$28,$18,$30, $0F,$28,$18,$30

.segment "VECTORS"
        .word nmi, reset, irq

.segment "CHARS"
        .byte $00,$00,$00,$00,$00,$00,$00,$00, $00,$00,$00,$00,$00,$00,$00,$00 ; 0 blank
        .byte $00,$7F,$7F,$7F,$00,$F7,$F7,$F7, $FF,$80,$80,$80,$FF,$08,$08,$08 ; 1 brick
        .byte $00,$7E,$7E,$7E,$7E,$7E,$7E,$00, $FF,$FF,$FF,$FF,$FF,$FF,$FF,$FF ; 2 steel
        .byte $18,$18,$DB,$FF,$FF,$FF,$DB,$C3, $00,$00,$00,$3C,$3C,$3C,$00,$00 ; 3 tank
