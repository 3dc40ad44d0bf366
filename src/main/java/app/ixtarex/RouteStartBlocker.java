package app.ixtarex;

import android.content.Context;

final class RouteStartBlocker {
    static final int NONE=0,FEED=1,MAX=2,ROCKET=3,SHINY=4,GYMS=5,OFFICIAL=7,TRANSFER=6,SAVED=8,WALK=9;

    static int current(){
        if(FeedRoute.active())return FEED;if(MaxRoute.active())return MAX;
        if(RocketRoute.active())return ROCKET;if(ShinySearch.active())return SHINY;
        if(PrivateGymRoute.active())return GYMS;if(BulkTransfer.active())return TRANSFER;
        OfficialRoute official=OfficialRoute.current();
        if(official!=null&&official.active()&&official.rewards!=1)return OFFICIAL;
        RouteWalker route=NativeGpsService.activeRoute;
        if(route!=null&&!route.completed())return SAVED;
        return NativeGpsService.walking?WALK:NONE;
    }
    static String message(int blocker){
        switch(blocker){
            case FEED:return tr("Finaliza la Ruta de feed, aunque esté pausada.","Finish the Feed route, even if it is paused.","Encerre a Rota do feed, mesmo se estiver pausada.","Terminez le parcours du feed, même s’il est en pause.");
            case MAX:return tr("Finaliza la Ruta de Combates Max, aunque esté pausada.","Finish the Max Battle route, even if it is paused.","Encerre a Rota de Batalhas Max, mesmo se estiver pausada.","Terminez le parcours de Combats Max, même s’il est en pause.");
            case ROCKET:return tr("Finaliza la Ruta GO Rocket, aunque esté pausada.","Finish the GO Rocket route, even if it is paused.","Encerre a Rota GO Rocket, mesmo se estiver pausada.","Terminez le parcours GO Rocket, même s’il est en pause.");
            case SHINY:return tr("Detén la búsqueda shiny, aunque esté pausada.","Stop the shiny search, even if it is paused.","Pare a busca shiny, mesmo se estiver pausada.","Arrêtez la recherche shiny, même si elle est en pause.");
            case GYMS:return tr("Finaliza la ruta de gimnasios y confirma cualquier defensor pendiente.","Finish the Gym route and confirm any pending defender.","Encerre a rota de ginásios e confirme qualquer defensor pendente.","Terminez le parcours d’Arènes et confirmez tout défenseur en attente.");
            case TRANSFER:return tr("Espera a que termine la transferencia de inventario.","Wait for the inventory transfer to finish.","Aguarde a transferência do inventário terminar.","Attendez la fin du transfert de l’inventaire.");
            case OFFICIAL:return tr("Finaliza o abandona la ruta oficial desde el menú Rutas de Pokémon GO.","Finish or quit the official route in Pokémon GO’s Routes menu.","Conclua ou abandone a rota oficial no menu Rotas do Pokémon GO.","Terminez ou quittez la Route officielle dans le menu Routes de Pokémon GO.");
            case SAVED:return tr("Hay un recorrido guardado activo o pausado. Finalízalo para iniciar las incursiones.","A saved journey is active or paused. End it before starting raids.","Há um percurso salvo ativo ou pausado. Encerre-o antes das reides.","Un parcours enregistré est actif ou en pause. Terminez-le avant les raids.");
            case WALK:return tr("Detén la caminata actual antes de iniciar las incursiones.","Stop the current walk before starting raids.","Pare a caminhada atual antes das reides.","Arrêtez la marche en cours avant les raids.");
            default:return null;
        }
    }
    static String tr(String es,String en,String pt,String fr){return CapturePriorityPicker.tr(es,en,pt,fr);}
    static void stop(Context context,int blocker){
        if(current()!=blocker)return;
        switch(blocker){
            case FEED:FeedRoute.stop();break;
            case MAX:MaxRoute.stop();break;
            case ROCKET:RocketRoute.stop();break;
            case SHINY:ShinySearch.stop();break;
            case GYMS:PrivateGymRoute.stop(context);break;
            case SAVED:NativeGpsService.stopJourney(context);break;
            case WALK:NativeGpsService.pause(context);break;
        }
    }
    static boolean canStop(int blocker){return blocker!=NONE&&blocker!=OFFICIAL&&blocker!=TRANSFER;}
}
