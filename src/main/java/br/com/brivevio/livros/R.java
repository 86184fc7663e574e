package br.com.brivevio.livros;

public final class R {
    private R() {
    }

    public static final class color {
        public static int acao = 2131034137;
        public static int aviso = 2131034142;
        public static int aviso_suave = 2131034143;
        public static int biblioteca = 2131034148;
        public static int biblioteca_profunda = 2131034149;
        public static int biblioteca_suave = 2131034150;
        public static int borda = 2131034151;
        public static int broto = 2131034158;
        public static int dourado = 2131034176;
        public static int dourado_suave = 2131034177;
        public static int erro = 2131034178;
        public static int erro_suave = 2131034179;
        public static int icon_background = 2131034186;
        public static int linha = 2131034187;
        public static int link = 2131034188;
        public static int marcador = 2131034189;
        public static int marcador_suave = 2131034190;
        public static int on_acao = 2131034205;
        public static int on_biblioteca = 2131034206;
        public static int on_biblioteca_profunda = 2131034207;
        public static int on_marcador = 2131034208;
        public static int on_podio_bronze = 2131034209;
        public static int on_podio_ouro = 2131034210;
        public static int on_podio_prata = 2131034211;
        public static int papel = 2131034212;
        public static int papel_elevado = 2131034213;
        public static int papel_fundo = 2131034214;
        public static int podio_bronze = 2131034215;
        public static int podio_ouro = 2131034216;
        public static int podio_prata = 2131034217;
        public static int selecao = 2131034232;
        public static int sucesso = 2131034233;
        public static int sucesso_suave = 2131034234;
        public static int tinta = 2131034241;
        public static int tinta_suave = 2131034242;

        private color() {
        }
    }

    public static final class dimen {
        public static int espaco_1 = 2131099738;
        public static int espaco_12 = 2131099739;
        public static int espaco_2 = 2131099740;
        public static int espaco_3 = 2131099741;
        public static int espaco_4 = 2131099742;
        public static int espaco_6 = 2131099743;
        public static int espaco_8 = 2131099744;
        public static int raio_capa = 2131099767;
        public static int raio_lg = 2131099768;
        public static int raio_md = 2131099769;
        public static int raio_pilula = 2131099770;
        public static int raio_sm = 2131099771;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int brand_icone_adaptativo_frente = 2131165263;
        public static int brand_logo_horizontal = 2131165264;
        public static int brand_logo_negativo = 2131165265;
        public static int brand_logo_vertical = 2131165266;
        public static int brand_simbolo = 2131165267;
        public static int ic_brand_amigos = 2131165297;
        public static int ic_brand_arrastar = 2131165298;
        public static int ic_brand_atualizar = 2131165299;
        public static int ic_brand_broto = 2131165300;
        public static int ic_brand_camera = 2131165301;
        public static int ic_brand_estante = 2131165302;
        public static int ic_brand_estrela = 2131165303;
        public static int ic_brand_galeria = 2131165304;
        public static int ic_brand_livro = 2131165305;
        public static int ic_brand_marcador = 2131165306;
        public static int ic_brand_nota = 2131165307;
        public static int ic_brand_pagina = 2131165308;
        public static int ic_brand_perfil = 2131165309;
        public static int ic_brand_privada = 2131165310;
        public static int ic_brand_publica = 2131165311;
        public static int ic_notification = 2131165312;
        public static int icon_foreground = 2131165313;

        private drawable() {
        }
    }

    public static final class font {
        public static int lora = 2131230720;
        public static int lora_italic_variable = 2131230721;
        public static int lora_variable = 2131230722;
        public static int poppins = 2131230723;
        public static int poppins_bold = 2131230724;
        public static int poppins_medium = 2131230725;
        public static int poppins_regular = 2131230726;

        private font() {
        }
    }

    public static final class id {
        public static int move_book_position = 2131296362;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class xml {
        public static int app_files = 2131820544;
        public static int backup_rules = 2131820545;
        public static int data_extraction_rules = 2131820546;

        private xml() {
        }
    }
}
